/*
 * Point-in-polygon test on (first, second) pairs by parity of crossings: checkPathContainPoint
 * walks each edge to the next vertex and flips its result per counted edge, with isRightToLine
 * judging sloped edges.
 */
package tech.pririnor.common.helper

import kotlin.math.abs

object MapHelper {

    /**
     * 判断一个标记点 是否在多边形内
     * 射线法
     * point: 特殊点（latitude, longitude）
     * points: 判断多边行，多个点信息
     * return: Boolean 包含
     */
    fun checkPathContainPoint(
        points: List<Pair<Double, Double>>,
        point: Pair<Double, Double>
    ): Boolean {
        var isInside = false // 该变量用来记录是否在多边形内

        // j runs one ahead of i and wraps, so the last vertex pairs with the first; an empty list
        // skips the loop and returns false.
        var j = 0
        for (i in points.indices) {
            // 重复点下一个点
            j++
            j %= points.size

            // 给多边形的每一个顶点编号，顶点a(i)(ai,bi)和顶点b(j)(aj,bj)是其中的相邻的两个定点

            // 先判断俩个点的经度是否在P点海拔两侧,如果在才有可能再进一步比较

            // 在相同海拔 or 过a(i) 做平行于x轴的直线,则P点所在直线如果与ab(i)相交,虚拟相交点与ab(i)关系相同
            if ((point.second < points[i].second && point.second < points[j].second) ||
                (point.second > points[i].second && point.second > points[j].second) ||
                point.first <= points[i].first && point.first <= points[j].first ||
                points[i].first != points[j].first && !isRightToLine(point, points[i], points[j])
            ) continue

            // For example, the square (0,0),(0,2),(2,2),(2,0) with point (1,1) flips only on the
            // vertical edge (0,0)-(0,2), giving true.
            isInside = !isInside
        }
        return isInside
    }

    /**
     * 点（point）与ab(i)，abj 两点的最近距离点的来判断，如果是奇数，则说明在 多边形内
     */
    fun isRightToLine(
        point: Pair<Double, Double>,
        p1: Pair<Double, Double>,
        p2: Pair<Double, Double>
    ): Boolean {
        // 判断最近的第一个点
        val m = if (p1.first > p2.first) p2 else p1
        // 最大维度点
        val n = if (p1.first > p2.first) p1 else p2

        // 判断中间点与第一个点形成的斜率，与 最大维度点与第一个点形成的斜率
        // 如果中间点与第一个点形成的斜率较大，则在多边行外
        val pmSlope = (point.second - m.second) / (point.first - m.first)
        val nmSlope = (n.second - m.second) / (n.first - m.first)

        // Steepness is measured from the end with the smaller first; for m (0,0), n (2,2) and
        // point (1,0.5) the slopes are 1 and 0.5, giving true.
        return abs(nmSlope) > abs(pmSlope)
    }
}

// Stand-in for the Baidu map SDK's MapView: a plain view that draws its BaiduMap in a simple way
// (a grid for streets, the base-map place labels of the stand-ins' place list, polygons, markers
// and the my-location dot, projected around the map centre for the zoom level) and lets a finger
// drag the map, which moves the centre and tells the status-change listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Places;

/**
 * Paints its BaiduMap directly onto the canvas as a moving street grid, labelled place dots,
 * polygons, the location dot and markers, placed by a Mercator projection around the map centre,
 * and pans by a one-finger drag. Unlike the SDK's MapView, it shows no map tiles and has no pinch
 * zoom, rotation or tilt.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Drawable> icons = new SparseArray<>();
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean paused;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Only re-enables touch and redraws; onPause never stopped drawing here.
     */
    public void onResume() {
        paused = false;
        invalidate();
    }

    /** A paused map ignores the finger until it is resumed. */
    public void onPause() {
        paused = true;
    }

    /**
     * Only empties the icon cache, so this map stays usable afterwards; the SDK's onDestroy also
     * releases the map itself.
     */
    public void onDestroy() {
        icons.clear();
    }

    // Pixels per degree of longitude at the map's zoom level (256 px world at zoom 0).
    private double scale() {
        return 256.0 * Math.pow(2, map.getMapStatus().zoom) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + phi / 2)));
    }

    private static double latitudeOf(double mercY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercY))) - Math.PI / 2);
    }

    private PointF toScreen(LatLng p) {
        LatLng c = map.getMapStatus().target;
        double k = scale();
        float x = (float) (getWidth() / 2.0 + (p.longitude - c.longitude) * k);
        float y = (float) (getHeight() / 2.0 - (mercatorY(p.latitude) - mercatorY(c.latitude)) * k);
        return new PointF(x, y);
    }

    /**
     * Only a one-finger drag is handled: extra pointers are ignored, and markers get no taps or
     * drags, so a draggable marker cannot be moved by the finger, unlike in the SDK.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paused) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                map.gestureStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                double k = scale();
                LatLng c = map.getMapStatus().target;
                double lon = c.longitude - (event.getX() - lastX) / k;
                double lat = latitudeOf(mercatorY(c.latitude) + (event.getY() - lastY) / k);
                lastX = event.getX();
                lastY = event.getY();
                map.gestureMove(new LatLng(lat, lon));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                map.gestureEnd();
                return true;
            default:
                return dragging;
        }
    }

    private Drawable icon(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        Drawable d = icons.get(descriptor.resourceId);
        if (d == null) {
            try {
                d = getContext().getResources().getDrawable(descriptor.resourceId, getContext().getTheme());
            } catch (RuntimeException e) {
                return null;
            }
            icons.put(descriptor.resourceId, d);
        }
        return d;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(Color.rgb(0xF3, 0xEF, 0xE6));
        float density = getResources().getDisplayMetrics().density;

        // Streets: a grid that moves with the map.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        float step = 80 * density;
        PointF origin = toScreen(new LatLng(0, 0));
        float ox = origin.x % step;
        float oy = origin.y % step;
        for (float x = ox < 0 ? ox + step : ox; x < w; x += step) canvas.drawLine(x, 0, x, h, paint);
        for (float y = oy < 0 ? oy + step : oy; y < h; y += step) canvas.drawLine(0, y, w, y, paint);

        // Base-map place labels.
        if (map.isMapPoiShown()) {
            paint.setTextSize(11 * density);
            for (Places.Place place : Places.all()) {
                PointF p = toScreen(place.location);
                if (p.x < -200 || p.y < -50 || p.x > w + 200 || p.y > h + 50) continue;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x88, 0x88, 0x88));
                canvas.drawCircle(p.x, p.y, 3 * density, paint);
                paint.setColor(Color.rgb(0x55, 0x55, 0x55));
                canvas.drawText(place.name, p.x + 5 * density, p.y + 4 * density, paint);
            }
        }

        // Polygons first, then markers on top.
        for (Overlay overlay : map.overlays()) {
            if (!(overlay instanceof Polygon)) continue;
            Polygon polygon = (Polygon) overlay;
            if (polygon.points.isEmpty()) continue;
            Path path = new Path();
            for (int i = 0; i < polygon.points.size(); i++) {
                PointF p = toScreen(polygon.points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.fillColor);
            canvas.drawPath(path, paint);
            if (polygon.stroke != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polygon.stroke.strokeWidth);
                paint.setColor(polygon.stroke.color);
                canvas.drawPath(path, paint);
            }
        }

        MyLocationData me = map.getMyLocationData();
        if (map.isMyLocationEnabled() && me != null) {
            PointF p = toScreen(new LatLng(me.latitude, me.longitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x40, 0x1E, 0x88, 0xE5));
            canvas.drawCircle(p.x, p.y, (float) Math.max(12 * density, me.accuracy * scale() / 111320.0), paint);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }

        for (Overlay overlay : map.overlays()) {
            if (!(overlay instanceof Marker)) continue;
            Marker marker = (Marker) overlay;
            if (marker.getPosition() == null) continue;
            PointF p = toScreen(marker.getPosition());
            Drawable d = icon(marker.icon);
            if (d != null) {
                int iw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
                int ih = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * density);
                // Anchored at the middle of its bottom edge, like a pin.
                d.setBounds((int) (p.x - iw / 2f), (int) (p.y - ih), (int) (p.x + iw / 2f), (int) p.y);
                d.draw(canvas);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
                canvas.drawCircle(p.x, p.y - 8 * density, 8 * density, paint);
            }
        }
    }
}

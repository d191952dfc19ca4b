package tech.pririnor.common.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import tech.pririnor.common.extension.toPx

/**
 * 图片加载（Glide）
 */
object ImageUtils {

    fun load(imgUrl: String?, imageView: ImageView) {
        Glide.with(imageView).load(imgUrl).into(imageView)
    }

    fun load(id: Int, imageView: ImageView) {
        Glide.with(imageView).load(id).into(imageView)
    }

    fun load(file: File, imageView: ImageView) {
        Glide.with(imageView).load(file).into(imageView)
    }

    /**
     * The placeholder shows while loading and stays when loading fails.
     */
    fun load(imgUrl: String?, imageView: ImageView, placeholder: Int) {
        Glide.with(imageView).load(imgUrl).placeholder(placeholder).error(placeholder).into(imageView)
    }

    fun load(imgUrl: String?, imageView: ImageView, priority: Priority) {
        Glide.with(imageView).load(imgUrl).priority(priority).into(imageView)
    }

    /**
     * Centre-crops and rounds the corners; corners is in dp.
     */
    fun load(imgUrl: String?, imageView: ImageView, corners: Float) {
        val radius = corners.toPx()
        val request = Glide.with(imageView).load(imgUrl)
        if (radius > 0) {
            request.transform(CenterCrop(), RoundedCorners(radius)).into(imageView)
        } else {
            request.into(imageView)
        }
    }

    /**
     * The image is shown as usual; listener then gets the loaded drawable. It is not called when
     * loading fails.
     */
    fun load(imgUrl: String?, imageView: ImageView, listener: (Drawable) -> Unit) {
        Glide.with(imageView).load(imgUrl).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                listener(resource)
                return false
            }
        }).into(imageView)
    }

    /**
     * Size of Glide's disk cache, formatted, e.g. "1.50MB".
     */
    fun getDiskCache(context: Context): String {
        val cacheDir = File(context.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)
        return FileUtils.getFormatSize(FileUtils.getFolderSize(cacheDir))
    }

    /**
     * Clears the memory cache at once and the disk cache on an io thread; completes when both are
     * cleared.
     */
    fun clearImageCache(context: Context): Completable {
        val appContext = context.applicationContext
        Glide.get(appContext).clearMemory()
        return Completable.fromAction { Glide.get(appContext).clearDiskCache() }
            .subscribeOn(Schedulers.io())
    }
}

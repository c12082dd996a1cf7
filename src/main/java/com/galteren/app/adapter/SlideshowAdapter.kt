/*
 * Supplies ViewPager pages for a slideshow of images and YouTube videos. Each page shows its full
 * picture in a zoomable PhotoDraweeView loaded through Fresco. Spoiler pages first show a blurred
 * Coil thumbnail under an overlay, and tapping the overlay loads the real image. For spoiler GIFs,
 * the thumbnail comes from a BitmapLoader preload into an ImageCache keyed by a hash of the URL.
 * The loader reports back through a main-thread Handler to onPreloadResult, which finds the page
 * again through pageViews. addImages appends items and refreshes the pager, and destroy clears
 * them and shuts the loader down.
 */
package com.galteren.app.adapter

import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.getColorCompat
import com.galteren.app.obj.Image
import com.galteren.app.utils.EncodingUtils
import com.galteren.app.utils.BitmapLoader
import com.galteren.app.utils.BlurTransformation
import com.galteren.app.utils.ImageCache
import com.appmattus.crypto.Algorithm
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.image.ImageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.relex.photodraweeview.PhotoDraweeView
import java.util.Locale
import java.util.WeakHashMap

public class SlideshowAdapter constructor(private final val activity: MasterActivity, callback: SlideshowCallback) : PagerAdapter() {
    private final val callback: SlideshowCallback
    private final val themeColor: Int
    private final val borderWidth: Int
    private final val images: ArrayList<Image>
    /**
     * Hashes image URLs into the keys that bindImage and the loader results use to look up cached
     * bitmaps.
     */
    private final val encoder: Algorithm.XXHash64
    /**
     * Maps page position to the inflated page view so that asynchronous preload results can find
     * their page; a lookup may return null, and onPreloadResult then ignores the result.
     */
    private final val pageViews: MutableMap<Int, View>
    private final val bitmapCache: ImageCache
    private final val loader: BitmapLoader

    init {
        this.callback = callback
        val resources = AppController.getAppContext().getResources()
        this.themeColor = getColorCompat(resources, R.color.theme_yellow)
        this.borderWidth = Utils.dp2px(1)
        this.images = ArrayList()
        this.encoder = Algorithm.XXHash64(0)
        this.pageViews = WeakHashMap()
        val applicationContext = activity.getApplicationContext()
        this.bitmapCache = ImageCache(applicationContext)
        this.loader = BitmapLoader(this.bitmapCache)
        val mainLooper = Looper.getMainLooper()
        // The loader posts its results as Messages with "id" (page position), "cacheKey" and
        // "isSuccessful"; handling them on the main looper lets onPreloadResult touch views
        // directly.
        this.loader.callback = (Handler(mainLooper, object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                val id = message.getData().getInt("id")
                val cacheKey = message.getData().getString("cacheKey")
                val isSuccessful = message.getData().getBoolean("isSuccessful")
                onPreloadResult(isSuccessful, cacheKey ?: "", id)
                return true
            }
        }))
    }

    override fun getCount(): Int {
        return this.images.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * The request never stops at a lower level than FULL_FETCH, so the image is fetched from the
     * network when no cache has it; passing the old controller lets Fresco reuse it when a page is
     * rebound.
     */
    private fun loadImage(imageUrl: String, pagerPhotoView: PhotoDraweeView) {
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(false)
                .setImageDecodeOptions(ImageDecodeOptions.defaults())
                .setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH)
                .build()
        val controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setTapToRetryEnabled(false)
                .setOldController(pagerPhotoView.controller).setControllerListener(object : BaseControllerListener<ImageInfo>() {
            // Passing the decoded width and height lets PhotoDraweeView size its zoom matrix to
            // the real image; animated images are started here as well as by
            // setAutoPlayAnimations.
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                if (imageInfo == null) return
                pagerPhotoView.update(imageInfo.width, imageInfo.height)
                anim?.start()
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                onImageFailed()
            }

        }).setAutoPlayAnimations(true).build()
        pagerPhotoView.setController(controller)
    }

    /**
     * data is either a URL string or a cached Bitmap; Coil blurs it with BlurTransformation and
     * crossfades it into the spoiler thumbnail. The layout argument is not used.
     */
    private fun loadThumbnail(data: Any, layout: FrameLayout, spoilerThumbnail: ImageView) {
        val imageLoader = AppController.getImageLoader()
        val builder = ImageRequest.Builder(spoilerThumbnail.getContext()).data(data)
                .crossfade(true).transformations(BlurTransformation()).listener(object : ImageRequest.Listener {
            override fun onCancel(request: ImageRequest) {
            }

            override fun onStart(request: ImageRequest) {
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                onImageFailed()
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
            }

        }).target(spoilerThumbnail).build()
        imageLoader.enqueue(builder)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = AppController.getAppContext().getSystemService("layout_inflater") as LayoutInflater
        val rootView = layoutInflater.inflate(R.layout.item_slideshow, container, false) as View
        val pagerPhotoView = rootView.findViewById(R.id.slideshow) as PhotoDraweeView
        val youtubeOverlay = rootView.findViewById(R.id.youtubeOverlay) as ImageView
        val spoilerOverlay = rootView.findViewById(R.id.spoilerOverlay) as FrameLayout
        // Both spoiler views start hidden; bindImage makes them visible only for spoiler images.
        spoilerOverlay.setVisibility(View.GONE)
        val spoilerThumbnail = rootView.findViewById(R.id.spoilerThumbnail) as ImageView
        spoilerThumbnail.setVisibility(View.GONE)
        // Gives every page a 1dp border in the yellow theme colour computed in init.
        val hierarchy = RoundingParams()
        hierarchy.setBorderWidth(borderWidth.toFloat())
        hierarchy.setBorderColor(themeColor)
        hierarchy.setPadding(0f)
        pagerPhotoView.getHierarchy().setRoundingParams(hierarchy)
        val image = images.get(position) as Image
        pagerPhotoView.setOnViewTapListener { view, x, y ->
            callback.onTap()
        }
        if (image.type == "youtube") {
            // YouTube pages turn off drawee zoom, and the play overlay stays hidden while a
            // spoiler covers the page; the spoiler click handler shows it again.
            pagerPhotoView.setEnableDraweeMatrix(false)
            if (image.in_spoiler) {
                youtubeOverlay.setVisibility(View.GONE)
            } else {
                youtubeOverlay.setVisibility(View.VISIBLE)
            }
            youtubeOverlay.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    Utils.openUrlExternally(activity, Uri.parse("https://youtu.be/" + image.youtube_id))
                }
            })
        } else {
            pagerPhotoView.setEnableDraweeMatrix(true)
            youtubeOverlay.setVisibility(View.GONE)
        }
        container.addView(rootView)
        rootView.setTag("SlideshowFragment_${position}")
        bindImage(position, pagerPhotoView, youtubeOverlay, spoilerThumbnail, spoilerOverlay, image)
        pageViews[position] = rootView
        return rootView
    }

    /**
     * instantiateItem never passes enlarge, so the thumbnail_url branch is reached only by callers
     * that set it.
     */
    private fun bindImage(position: Int, imageView: PhotoDraweeView, youtubeOverlay: ImageView, spoilerThumbnail: ImageView, spoilerOverlay: FrameLayout, image: Image, enlarge: Boolean = false) {
        val imageUrl: String
        // For example, a YouTube page loads the ytimg hqdefault picture for its youtube_id, while
        // a plain image uses image.url, or thumbnail_url with its "{SIZE}" placeholder replaced by
        // 1080 when enlarge is set.
        imageUrl = if (image.type == "youtube") {
            "https://i.ytimg.com/vi/${image.youtube_id}/hqdefault.jpg"
        } else {
            if (enlarge && image.thumbnail_url != null) {
                image.thumbnail_url.replace("{SIZE}", "1080")
            } else {
                image.url
            }
        }
        if (image.in_spoiler) {
            spoilerThumbnail.setVisibility(View.VISIBLE)
            spoilerOverlay.setVisibility(View.VISIBLE)
            val url = image.url
            val locale = Locale.getDefault()
            val lowerUrl = url.lowercase(locale)
            // The GIF test checks image.url, but the cache key is hashed from imageUrl, which is
            // the same string for non-YouTube images when enlarge is false.
            if (lowerUrl.endsWith("gif")) {
                val bytes = imageUrl.toByteArray(Charsets.UTF_8)
                // This key has to match the one the loader stores under, because onPreloadResult
                // decodes the cache with the key it receives back.
                val cacheKey = EncodingUtils.encodeBase64(encoder.hash(bytes))
                val bitmap = bitmapCache.decodeBitmap(cacheKey, 0x100, 0x100)
                if (bitmap != null) {
                    loadThumbnail(bitmap, spoilerOverlay, spoilerThumbnail)
                } else {
                    // On a cache miss the loader runs with the page position as its id, and the
                    // result arrives later through the Handler set in init.
                    CoroutineScope(Dispatchers.Main).launch {
                        loader.loadImage(position, imageUrl)
                    }
                }
            } else {
                loadThumbnail(imageUrl, spoilerOverlay, spoilerThumbnail)
            }
            // Revealing the spoiler hides both spoiler views, loads the full image and cancels any
            // preload still pending for this position, so a late result cannot bring the blurred
            // thumbnail back.
            spoilerOverlay.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    v.setVisibility(View.GONE)
                    spoilerThumbnail.setVisibility(View.GONE)
                    if (image.type == "youtube") {
                        youtubeOverlay.setVisibility(View.VISIBLE)
                    }
                    loadImage(imageUrl, imageView)
                    loader.cancelTask(position)
                }
            })
        } else {
            loadImage(imageUrl, imageView)
        }
    }

    private fun onImageFailed() {
    }

    /**
     * Acts only on successful preloads for positions still present in pageViews; the bitmap is
     * decoded again from the cache rather than passed in the message.
     */
    private fun onPreloadResult(isSuccessful: Boolean, cacheKey: String, id: Int) {
        val view = pageViews[id]
        if (view != null && isSuccessful) {
            val spoilerOverlay = view.findViewById<FrameLayout>(R.id.spoilerOverlay)
            val spoilerThumbnail = view.findViewById<ImageView>(R.id.spoilerThumbnail)
            if (spoilerThumbnail != null) {
                spoilerThumbnail.setVisibility(View.VISIBLE)
                val bitmap = bitmapCache.decodeBitmap(cacheKey, 0x100, 0x100)
                if (bitmap != null) {
                    loadThumbnail(bitmap, spoilerOverlay, spoilerThumbnail)
                }
            }
        }
    }

    /**
     * Shuts the loader down after clearing the list, so no further preload results should arrive
     * for pages of the old data.
     */
    public fun destroy() {
        images.clear()
        loader.shutdown()
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces, so existing positions and pageViews entries stay valid.
     */
    public fun addImages(imagesList: ArrayList<Image>) {
        images.addAll(imagesList)
        notifyDataSetChanged()
    }

    /** Told when a page is tapped (GalleryFragment shows or hides its bars). */
    interface SlideshowCallback {
        fun onTap()
    }
}

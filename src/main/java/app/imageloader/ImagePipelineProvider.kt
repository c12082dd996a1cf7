package app.imageloader

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import okhttp3.OkHttpClient

/**
 * 为 [ImagePipelineConfig] 提供使用指定 OkHttp 客户端的数据抓取器配置。
 */
object ImagePipelineProvider {
    /**
     * 创建 ImagePipelineConfig.Builder，使用自定义的 OkHttp NetworkFetcher。
     * @param context Android 上下文，用于构建 Fresco 配置
     * @param okHttpClient 用于网络请求的 OkHttp 客户端
     * @return 已注入自定义网络栈的构建器
     */
    @JvmStatic
    fun newImagePipelineConfig(context: Context, okHttpClient: OkHttpClient): ImagePipelineConfig.Builder {
        // The builder is returned unbuilt so callers can add options; network image fetches then
        // go through the given OkHttp client.
        return ImagePipelineConfig.newBuilder(context)
            .setNetworkFetcher(OkHttpNetworkFetcher(okHttpClient))
    }
}

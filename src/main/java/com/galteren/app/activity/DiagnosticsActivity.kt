/*
 * Runs a fixed series of network checks in the background and writes a timestamped log of each one
 * into a scrolling console on screen. onCreate builds the HTTP client, the toolbar and a list of
 * Runnables; after a 1.5 second delay the list is run in order on one background thread. Each
 * check does its network work on that thread, then posts its logging to the UI thread with
 * runOnUiThread. The first two checks set the two reachability flags, and a summary task queued
 * right after them reads those flags to pick the status text. bufferBody reads each OkHttp
 * response in full before it is handed to the UI thread.
 */
package com.galteren.app.activity

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient
import com.galteren.app.views.LogTextView
import app.databinding.DiagnosticsBinding
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.apache.http.conn.ConnectTimeoutException

class DiagnosticsActivity : AppCompatActivity() {

  /**
   * Set by checkNetworkState from the active network's state, and falls back to false if that
   * lookup throws.
   */
  private var networkConnected = false
  /**
   * Written by setGstaticResult on the worker thread. Read by the summary task, which runs later
   * on the same single worker thread and then reads it on the UI thread.
   */
  private var gstaticReachable = false
  /**
   * Set to false on the worker thread when the server request throws. On a completed request it is
   * set inside logServerResponse on the UI thread, before the summary task's post is handled.
   */
  private var serverReachable = false


  private lateinit var binding: DiagnosticsBinding
  /**
   * Assigned in onCreate before any check is queued, because appendLog dereferences it with !!.
   */
  private var timeFormat: SimpleDateFormat? = null
  /**
   * Every OkHttp-based check calls this client. It is lateinit, so it must be assigned (in
   * checkNetworkState) before the delayed task run starts, or the first task would throw
   * UninitializedPropertyAccessException.
   */
  lateinit var httpClient: OkHttpClient

  /**
   * Filled in order by startChecks. The order of adds is the order of execution, because a
   * single-thread executor runs them.
   */
  private val tasks = ArrayList<Runnable>()


  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    binding = DiagnosticsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    timeFormat = SimpleDateFormat("HH:mm:ss")

    // Must come before startChecks, since it assigns httpClient, which the queued tasks need.
    checkNetworkState()
    setupToolbar()

    startChecks()
  }


  private fun checkNetworkState() {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Built here rather than lazily, so the client exists before any queued task reads it.
    httpClient = NetworkClient.buildHttpClient("")

    try {
      // activeNetworkInfo is null when there is no active network. In that case, or when the
      // network is not connected, networkConnected keeps its default of false.
      val networkInfo = connectivityManager.activeNetworkInfo
      if (networkInfo != null && networkInfo.isConnected) {
        networkConnected = true
      }
    } catch (e: Exception) {
      networkConnected = false
    }
  }

  private fun setupToolbar() {
    setSupportActionBar(binding.toolbar)
    binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    binding.toolbar.setNavigationOnClickListener { view: View -> this.navigateBack(this, view) }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = "連線診斷"
  }

  private fun navigateBack(activity: DiagnosticsActivity, view: View) {
    activity.onBackPressed()
  }

  private fun appendLog(str: String?) {
    val textView: TextView = LogTextView(applicationContext)
    // Each entry is prefixed with the wall-clock time, e.g. "[14:03:07] - message". A null str is
    // appended as the text "null".
    textView.text = "[" + timeFormat!!.format(Calendar.getInstance().time) + "] - " + str

    // This adds a view, so it has to run on the UI thread. Every caller in this class reaches it
    // through a runOnUiThread block.
    binding.consoleView.addView(textView)
  }


  /** -> Start checking connect things  */
  private fun startChecks() {
    setStatusText("請稍候 ...")

    queueGstaticCheck()

    queueServerCheck()

    // Summarise the results of the two checks queued above
    tasks.add(Runnable {
      // Posting from the worker thread puts this block behind any UI posts the server check
      // already queued. That includes logServerResponse, which sets serverReachable, so the flag
      // is final by the time it is read here.
      runOnUiThread {
        val gstatic = gstaticReachable
        val server = serverReachable

        // Any case with gstatic false lands in the last branch. For example, gstatic=false and
        // server=true still shows the "network unavailable" text; only gstatic=true splits on the
        // server result.
        if (gstatic && !server) {
          setStatusText("無法連線到 Talkboard 伺服器")
        } else if (gstatic && server) {
          setStatusText("網絡連線正常")
        } else {
          setStatusText("網絡連線不可用")
        }
      }
    })

    queueShortLinkCheck()

    queueCdnCheck()

    queueTraceCheck()

    queueOkhttpTraceCheck()

    // Handler() binds to the looper of the calling thread, which is the main thread in onCreate.
    // The delay is 1500 ms before any check starts.
    Handler().postDelayed({
      // One thread means the tasks never overlap. Each task finishes its blocking network work
      // before the next task begins.
      val executor = Executors.newFixedThreadPool(1)

      for (r in tasks) {
        executor.execute(r)
      }
      // shutdown stops new submissions but lets the tasks already queued run to completion; the
      // threads end after the last task.
      executor.shutdown()

    }, 1500L)
  }


  /** Queue up connectivitycheck.gstatic.com */
  private fun queueGstaticCheck() {
    tasks.add(Runnable {
      runOnUiThread { showNetworkCheckStart(this) }

      val request = Request.Builder()
          .get().url("https://connectivitycheck.gstatic.com/generate_204").build()

      try {
        val startTime = System.currentTimeMillis()
        // execute blocks this worker thread until the headers arrive or the client fails with an
        // exception.
        val response = httpClient.newCall(request).execute()
        // The body is read before endTime, so the measured time includes the transfer. A null body
        // throws on !! and is reported through the catch as a failure.
        response.body!!.string()
        val endTime = System.currentTimeMillis()

        // Any completed response counts as reachable, whatever its status code.
        setGstaticResult(true)
        runOnUiThread { showNetworkCheckSuccess(this, endTime, startTime) }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { showNetworkCheckFailure(this, e) }
        setGstaticResult(false)
      }
    })
  }

  private fun showNetworkCheckStart(activity: DiagnosticsActivity) {
    activity.setStatusText("正在測試網絡連接")
  }

  private fun showNetworkCheckSuccess(activity: DiagnosticsActivity, endTime: Long, startTime: Long) {
    activity.appendLog("網絡連接測試連線成功，耗時 " + (endTime - startTime) + " 毫秒")
  }

  private fun showNetworkCheckFailure(activity: DiagnosticsActivity, e: Exception) {
    // Either timeout type gets the timeout message. Every other exception is logged as having no
    // network connection.
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("網絡連接測試連線逾時")
    } else {
      activity.appendLog("網絡連接測試失敗，沒有網絡連線")
    }
  }

  /** Queue up the server api endpoint */
  private fun queueServerCheck() {
    tasks.add(Runnable {
      runOnUiThread { showServerConnecting(this) }

      val urlString = Utils.getAPI_URL() + "system/property?asset_v=0"

      try {
        runOnUiThread { logRequestUrl(this, urlString) }

        // The inner getString2("UUID", "") runs first, and its result is the default for the
        // "SHA1UUID" lookup. header() replaces any existing User-Agent value, while addHeader
        // appends.
        val request = Request.Builder()
            .get().url(urlString)
            .addHeader("Cache-Control", "no-cache")
            .addHeader("X-LI-DEVICE", AppSettings.getString2("SHA1UUID", AppSettings.getString2("UUID", "")))
            .addHeader("X-LI-DEVICE-TYPE", "android")
            .header("User-Agent", Utils.USER_AGENT)
            .build()

        val startTime = System.currentTimeMillis()
        // bufferBody reads the whole body here, so the UI-thread handler can read it again from
        // memory without network I/O.
        val response = bufferBody(httpClient.newCall(request).execute())
        // The body is read here, and the response is then handled on the UI thread.
        runOnUiThread { logServerResponse(this, response, startTime) }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { logServerFailure(e, this) }
        // Only the exception path sets the result here. A completed request sets it later in
        // logServerResponse.
        setServerResult(false)
      }
    })
  }

  private fun showServerConnecting(activity: DiagnosticsActivity) {
    activity.setStatusText("正在連線到 Talkboard")
  }

  private fun logRequestUrl(activity: DiagnosticsActivity, str: String) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)
  }

  private fun logServerResponse(activity: DiagnosticsActivity, response: Response, startTime: Long) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(response.request.url.toString())

    activity.appendLog("<- Request header ->")
    for (entry in response.request.headers.toMultimap().entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val headers: Map<String, List<String>> = response.headers.toMultimap()

    activity.appendLog("Response code : " + response.code)
    activity.appendLog("<- Response header ->")
    for (entry in headers.entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    // endTime is taken on the UI thread after the headers are logged, so the reported time
    // includes the wait for this post. The body was already read on the worker thread, so it is
    // counted.
    val endTime = System.currentTimeMillis()

    try {
      val gson = Gson()
      // If the body is null, fromJson returns null and the .success access below throws. Malformed
      // JSON also throws. Both cases fall into the catch and are logged as failures with the
      // status code.
      val propertyJson = gson.fromJson(response.body?.string(), PropertyJson::class.java)

      // Both conditions are required. A 200 response whose JSON has success=0 is logged as a
      // failure with "(200)", and a non-200 response fails even if its JSON says success=1.
      if (response.code == 200 && propertyJson.success == 1) {
        setServerResult(true)
        activity.appendLog("連線到 Talkboard 成功，耗時 " + (endTime - startTime) + " 毫秒")

      } else {
        setServerResult(false)
        activity.appendLog("連線到 Talkboard 失敗 (" + response.code + ")")
      }
    } catch (e: Exception) {
      setServerResult(false)
      activity.appendLog("連線到 Talkboard 失敗 (" + response.code + ")")
    }
  }

  /**
   * For non-timeouts, it logs the exception message followed by one line per stack frame, e.g.
   * "msg\n<Stack Trace>\nframe1\nframe2\n".
   */
  private fun logServerFailure(e: Exception, activity: DiagnosticsActivity) {
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("連線到 Talkboard 逾時")

    } else {
      activity.appendLog("連線到 Talkboard 失敗")

      // A null message starts the text empty, so only the stack frames are shown.
      var stackTrace = e.message ?: ""
      if (e.stackTrace.isNotEmpty()) {
        stackTrace += "\n<Stack Trace>\n"
        for (sse in e.stackTrace) {
          stackTrace += sse.toString() + "\n"
        }
      }
      activity.appendLog(stackTrace)
    }
  }

  /** Queue up the short-link host */
  private fun queueShortLinkCheck() {
    // This check only logs. It touches neither reachability flag nor any status icon, so it does
    // not affect the summary.
    tasks.add(Runnable {
      runOnUiThread { showShortLinkConnecting(this) }

      val urlString = "https://tb.example"

      try {
        runOnUiThread { logShortRequestUrl(this, urlString) }

        val request = Request.Builder()
            .get().url(urlString)
            .build()

        val startTime = System.currentTimeMillis()
        val response = bufferBody(httpClient.newCall(request).execute())
        runOnUiThread { logShortLinkResponse(this, response, startTime) }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { logShortLinkFailure(e, this) }
      }
    })
  }

  private fun showShortLinkConnecting(activity: DiagnosticsActivity) {
    activity.appendLog("正在連線到 tb.example")
  }

  private fun logShortRequestUrl(activity: DiagnosticsActivity, str: String) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)
  }

  /**
   * Any completed response reaches here, so the success line is logged for every status code. Only
   * an exception leads to logShortLinkFailure.
   */
  private fun logShortLinkResponse(activity: DiagnosticsActivity, response: Response, startTime: Long) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(response.request.url.toString())

    activity.appendLog("<- Request header ->")
    for (entry in response.request.headers.toMultimap().entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val headers: Map<String, List<String>> = response.headers.toMultimap()

    activity.appendLog("Response code : " + response.code)
    activity.appendLog("<- Response header ->")
    for (entry in headers.entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val endTime = System.currentTimeMillis()

    // This read is served from the bytes that bufferBody already holds in memory. A response
    // without a body is logged as "<Empty Body>".
    var body = response.body?.string()
    if (body == null) {
      body = "<Empty Body>"
    }

    activity.appendLog(body)
    activity.appendLog("連線到 tb.example 成功，耗時 " + (endTime - startTime) + " 毫秒")
  }

  private fun logShortLinkFailure(e: Exception, activity: DiagnosticsActivity) {
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("連線到 tb.example 逾時")

    } else {
      activity.appendLog("連線到 tb.example 失敗")

      var stackTrace = e.message ?: ""
      if (e.stackTrace.isNotEmpty()) {
        stackTrace += "\n<Stack Trace>\n"
        for (sse in e.stackTrace) {
          stackTrace += sse.toString() + "\n"
        }
      }
      activity.appendLog(stackTrace)
    }
  }

  /** Queue up the CDN image check */
  private fun queueCdnCheck() {
    tasks.add(Runnable {
      runOnUiThread { showCdnConnecting(this) }

      val urlString = "https://cdn.talkboard.example/assets/faces/pig/smile.gif"

      try {
        runOnUiThread { logCdnRequestUrl(this, urlString) }

        val request = Request.Builder()
            .get().url(urlString)
            .addHeader("Cache-Control", "no-cache")
            .build()

        val startTime = System.currentTimeMillis()
        // The GIF bytes are buffered on the worker thread, so logCdnResponse can decode them on
        // the UI thread.
        val response = bufferBody(httpClient.newCall(request).execute())
        runOnUiThread { logCdnResponse(this, response, startTime) }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { logCdnFailure(e, this) }
      }
    })
  }

  private fun showCdnConnecting(activity: DiagnosticsActivity) {
    activity.appendLog("正在連線到 cdn.talkboard.example")
  }

  private fun logCdnRequestUrl(activity: DiagnosticsActivity, str: String) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)
  }

  private fun logCdnResponse(activity: DiagnosticsActivity, response: Response, startTime: Long) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(response.request.url.toString())

    activity.appendLog("<- Request header ->")
    for (entry in response.request.headers.toMultimap().entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val headers: Map<String, List<String>> = response.headers.toMultimap()

    activity.appendLog("Response code : " + response.code)
    activity.appendLog("<- Response header ->")
    for (entry in headers.entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val endTime = System.currentTimeMillis()

    // A square image view, intDpToPx(64) on each side, is added to the console so the downloaded
    // GIF is shown inline with the log.
    val imgView = ImageView(activity.applicationContext)
    imgView.layoutParams = LinearLayout.LayoutParams(activity.intDpToPx(64), activity.intDpToPx(64))
    val bytes = response.body?.bytes()
    // Glide is tied to the application context here, not to this activity, and decodes the
    // buffered bytes as a GIF.
    Glide.with(activity.applicationContext).asGif().load(bytes).into(imgView)
    activity.binding.consoleView.addView(imgView)

    activity.appendLog("連線到 cdn.talkboard.example 成功，耗時 " + (endTime - startTime) + " 毫秒")
  }

  private fun logCdnFailure(e: Exception, activity: DiagnosticsActivity) {
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("連線到 cdn.talkboard.example 逾時")

    } else {
      activity.appendLog("連線到 cdn.talkboard.example 失敗")

      var stackTrace = e.message ?: ""
      if (e.stackTrace.isNotEmpty()) {
        stackTrace += "\n<Stack Trace>\n"
        for (sse in e.stackTrace) {
          stackTrace += sse.toString() + "\n"
        }
      }
      activity.appendLog(stackTrace)
    }
  }

  /** Queue up the /cdn-cgi/trace endpoint (HttpsURLConnection) */
  private fun queueTraceCheck() {
    tasks.add(Runnable {
      runOnUiThread { showTraceConnecting(this) }

      val urlString = "https://talkboard.example/cdn-cgi/trace/"

      try {
        runOnUiThread { logTraceRequestUrl(this, urlString) }

        // The timer starts before the connection is opened, so connecting, TLS setup and reading
        // all count toward the reported time.
        val startTime = System.currentTimeMillis()

        val url = URL(urlString)
        // This check uses the platform HttpsURLConnection instead of httpClient, so no setting
        // built into that client applies to it. A non-HTTPS connection would fail the cast and be
        // caught below.
        val urlConnection = url.openConnection() as HttpsURLConnection

        try {
          urlConnection.setRequestProperty("Cache-Control", "no-cache")

          // Getting the input stream is what sends the request. Error status codes make it throw,
          // and that is reported through the catch.
          val inputStream = urlConnection.inputStream

          val reader = BufferedReader(InputStreamReader(inputStream))
          var body = ""
          try {
            var line: String? = reader.readLine()
            while (line != null) {
              // Each line is re-terminated with "\n". For example, the lines "a" and "b" become
              // "a\nb\n", whatever line endings the server sent.
              body += line + "\n"
              line = reader.readLine()
            }
          } finally {
            // The nested finally blocks close the reader and then disconnect, even when reading
            // throws. After that, the exception still reaches the outer catch.
            reader.close()
          }

          // endTime is taken in logTraceBody on the UI thread, so the reported time also includes
          // the wait for this post.
          runOnUiThread { logTraceBody(this, urlString, body, startTime) }
        } finally {
          urlConnection.disconnect()
        }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { logTraceReadFailure(e, this) }
      }
    })
  }

  private fun showTraceConnecting(activity: DiagnosticsActivity) {
    activity.appendLog("正在連線到 https://talkboard.example/cdn-cgi/trace")
  }

  private fun logTraceRequestUrl(activity: DiagnosticsActivity, str: String) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)
  }

  private fun logTraceBody(activity: DiagnosticsActivity, str: String, body: String, startTime: Long) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)

    activity.appendLog("<- Response ->")
    activity.appendLog(body)

    val endTime = System.currentTimeMillis()

    activity.appendLog("連線到 talkboard.example/cdn-cgi/trace 成功，耗時 " + (endTime - startTime) + " 毫秒")
  }

  private fun logTraceReadFailure(e: Exception, activity: DiagnosticsActivity) {
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("連線到 talkboard.example/cdn-cgi/trace 逾時")

    } else {
      activity.appendLog("連線到 talkboard.example/cdn-cgi/trace 失敗")

      var stackTrace = e.message ?: ""
      if (e.stackTrace.isNotEmpty()) {
        stackTrace += "\n<Stack Trace>\n"
        for (sse in e.stackTrace) {
          stackTrace += sse.toString() + "\n"
        }
      }
      activity.appendLog(stackTrace)
    }
  }

  /** Queue up the /cdn-cgi/trace endpoint (OkHttp connection) */
  private fun queueOkhttpTraceCheck() {
    tasks.add(Runnable {
      runOnUiThread { showOkhttpTraceConnecting(this) }

      val urlString = "https://talkboard.example/cdn-cgi/trace/"

      try {
        runOnUiThread { logOkhttpRequestUrl(this, urlString) }

        // startTime is taken before the request is built, unlike the other OkHttp checks, which
        // start timing right before execute.
        val startTime = System.currentTimeMillis()

        val request = Request.Builder()
            .get().url(urlString)
            .build()

        // Buffering here keeps the body read in logTraceResponse off the network, as in the other
        // OkHttp checks.
        val response = bufferBody(httpClient.newCall(request).execute())

        runOnUiThread { logTraceResponse(this, response, startTime) }

      } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { logTraceFailure(e, this) }
      }
    })
  }


  private fun showOkhttpTraceConnecting(activity: DiagnosticsActivity) {
    activity.appendLog("正在連線到 https://talkboard.example/cdn-cgi/trace (OKHTTP TLSv1_3)")
  }

  private fun logOkhttpRequestUrl(activity: DiagnosticsActivity, str: String) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(str)
  }

  /**
   * Like the other response loggers, it logs the request headers OkHttp reports on the final
   * response, then the status code and response headers, then the body.
   */
  private fun logTraceResponse(activity: DiagnosticsActivity, response: Response, startTime: Long) {
    activity.appendLog("<- Request URL ->")
    activity.appendLog(response.request.url.toString())

    activity.appendLog("<- Request header ->")
    for (entry in response.request.headers.toMultimap().entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    val headers: Map<String, List<String>> = response.headers.toMultimap()

    activity.appendLog("Response code : " + response.code)
    activity.appendLog("<- Response header ->")
    for (entry in headers.entries) {
      activity.appendLog(entry.key + ": " + entry.value)
    }

    // print server response
    var body = response.body?.string()
    if (body == null) {
      body = "<Empty Body>"
    }

    activity.appendLog(body)

    // endTime here is taken after the body is logged.
    val endTime = System.currentTimeMillis()

    activity.appendLog("連線到 talkboard.example/cdn-cgi/trace (OKHTTP) 成功，耗時 " + (endTime - startTime) + " 毫秒")

  }

  private fun logTraceFailure(e: Exception, activity: DiagnosticsActivity) {
    if (e is SocketTimeoutException || e is ConnectTimeoutException) {
      activity.appendLog("連線到 talkboard.example/cdn-cgi/trace(OKHTTP) 逾時")

    } else {
      activity.appendLog("連線到 talkboard.example/cdn-cgi/trace(OKHTTP) 失敗")

      var stackTrace = e.message ?: ""
      if (e.stackTrace.isNotEmpty()) {
        stackTrace += "\n<Stack Trace>\n"
        for (sse in e.stackTrace) {
          stackTrace += sse.toString() + "\n"
        }
      }
      activity.appendLog(stackTrace)
    }
  }

  /** set gstatic result */
  private fun setGstaticResult(isConnected: Boolean) {
    // The icon update is posted before the flag is written. The summary task still sees the final
    // value, because it only runs after this whole task has finished on the single worker thread.
    runOnUiThread { showGstaticIcon(this, isConnected) }
    gstaticReachable = isConnected
  }

  private fun showGstaticIcon(activity: DiagnosticsActivity, isConnected: Boolean) {
    // INVISIBLE rather than GONE keeps the spinner's layout space, so the result icon appears
    // without the row shifting.
    activity.binding.progressPhoneInternet.visibility = View.INVISIBLE

    binding.statusPhoneInternet.setImageResource(if (isConnected) R.drawable.ic_okay else R.drawable.ic_failed)
    binding.statusPhoneInternet.visibility = View.VISIBLE
  }

  /** set server result */
  private fun setServerResult(isConnected: Boolean) {
    // The flag is written first, then the icon is posted. When this is called from
    // logServerResponse, already on the UI thread, runOnUiThread runs the icon update at once.
    serverReachable = isConnected
    runOnUiThread { showServerIcon(this, isConnected) }
  }

  private fun showServerIcon(activity: DiagnosticsActivity, isConnected: Boolean) {
    activity.binding.progressPhoneGalteren.visibility = View.INVISIBLE

    binding.statusPhoneGalteren.setImageResource(if (isConnected) R.drawable.ic_okay else R.drawable.ic_failed)
    binding.statusPhoneGalteren.visibility = View.VISIBLE
  }


  /** set status text */
  private fun setStatusText(str: String) {
    // It touches a view, so callers must be on the UI thread. Every call reaches it through
    // onCreate or a runOnUiThread block.
    binding.statusText.text = str
  }

  /** Reads the whole body on the calling thread, so later body reads need no network access. */
  private fun bufferBody(response: Response): Response {
    // A response without a body is returned unchanged.
    val body = response.body ?: return response
    val contentType = body.contentType()
    // bytes() reads the network body fully into memory.
    val bytes = body.bytes()
    // The copy keeps the original status, headers and request but carries an in-memory body with
    // the same content type, so it can be read once more later, even on the UI thread.
    return response.newBuilder().body(bytes.toResponseBody(contentType)).build()
  }

}

package com.galteren.app.adapter

import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.ShortCut
import com.galteren.app.obj.Thread
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * Titles come from shortcut.name at the same index as the thread's id in shortcut.thread_id.
 */
public class ShortcutAdapter(private final val context: MasterActivity, private final val shortcut: ShortCut, private final val threads: ArrayList<Thread>) : RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder>() {
    private var listener: ShortcutClickListener? = null

    override fun getItemCount(): Int {
        return this.threads.size
    }

    public interface ShortcutClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

    public class ShortcutViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        public final val unreadCountView: TextView
        public final val titleView: TextView
        public final val thumbnailView: ImageView

        init {
            titleView = v.findViewById(R.id.txtShortcut)
            unreadCountView = v.findViewById(R.id.unreadCount)
            thumbnailView = v.findViewById(R.id.imgShortcut)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
        val itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shortcut, parent, false) as View
        return ShortcutViewHolder(itemView)
    }

    public fun setOnCardClickListener(onCardClickListener: ShortcutClickListener) {
        listener = onCardClickListener
    }

    override fun onBindViewHolder(viewHolder: ShortcutViewHolder, position: Int) {
        // Skips positions past the current list size.
        if (position >= threads.size) return
        val threadObj = threads.get(position)
        // Threads whose id is not listed in the shortcut are hidden.
        if (shortcut.thread_id.indexOf(threadObj.thread_id) < 0) {
            viewHolder.itemView.setVisibility(View.GONE)
        }
        // From API 29 thumbnails live in the app's external files directory under "shortcut".
        // Earlier versions use the public "GALTEREN/shortcut" directory, creating "GALTEREN" first
        // because mkdir makes only one level. mkdir on an existing directory just returns false.
        val folder = if (Build.VERSION.SDK_INT >= 29) {
            val file = File(context.getExternalFilesDir(null), "shortcut")
            file.mkdir()
            file
        } else {
            Environment.getExternalStoragePublicDirectory("GALTEREN").mkdir()
            val file2 = Environment.getExternalStoragePublicDirectory("GALTEREN/shortcut")
            file2.mkdir()
            file2
        }
        // A saved "<thread_id>.jpg" replaces the title with a circular thumbnail. Disk and memory
        // caches are skipped, so a rewritten file shows its new contents.
        val file = File(folder, threadObj.thread_id.toString() + ".jpg")
        if (file.exists()) {
            viewHolder.thumbnailView.setVisibility(View.VISIBLE)
            viewHolder.titleView.setVisibility(View.GONE)
            Glide.with(context).asBitmap().load(file).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).apply(RequestOptions.circleCropTransform()).into(viewHolder.thumbnailView)
        } else {
            viewHolder.thumbnailView.setVisibility(View.GONE)
            viewHolder.titleView.setVisibility(View.VISIBLE)
            val color = Color.parseColor("#212121")
            val color2 = Color.parseColor("#FFFFFF")
            (if (Utils.usingTheme == 42) color2 else color).also { viewHolder.titleView.setTextColor(it) }
            val nameIndex = shortcut.thread_id.indexOf(Integer.valueOf(threadObj.thread_id)!!)
            if (nameIndex >= 0) {
                viewHolder.titleView.setText(shortcut.name.get(nameIndex))
            }
        }
        val unreadCount = threadObj.unread_count
        // Counts above 99 show as "99+". A count of zero or less hides the badge.
        viewHolder.unreadCountView.setText(if (unreadCount > 99) "99+" else unreadCount.toString())
        if (threadObj.unread_count > 0) {
            viewHolder.unreadCountView.setVisibility(View.VISIBLE)
        } else {
            viewHolder.unreadCountView.setVisibility(View.GONE)
        }
        // A listener must be set before an item is clicked or long-clicked.
        viewHolder.itemView.setOnClickListener { view -> listener!!.onItemClick(view, position) }
        viewHolder.itemView.setOnLongClickListener { view ->
            listener!!.onItemLongClick(view, position)
            true
        }
    }
}

/*
 * Lists the drafts saved in the local "draft" table and routes each user action on a draft.
 * loadDrafts reads every row into the shared drafts list, which onActivityCreated hands to the
 * adapter, and then notifies the adapter; onResume runs this load again each time the fragment is
 * shown. The listener built in onActivityCreated handles three actions: it deletes a draft after
 * confirmation and reloads, it opens the compose screen as a reply or a new post, or it opens the
 * thread page. binding must be inflated in onCreateView before onActivityCreated uses it.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.DraftBinding
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.Utils
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.adapter.DraftAdapter
import com.galteren.app.obj.DBDraft
import com.galteren.app.utils.AppSettings

class DraftListFragment : Fragment() {
    private lateinit var binding: DraftBinding
    /**
     * loadDrafts fills this list in place, and onActivityCreated passes it to the adapter through
     * setDrafts.
     */
    private val drafts: ArrayList<DBDraft> = ArrayList()
    /**
     * This stays null until onActivityCreated. The safe calls in loadDrafts mean a load before
     * then only fills the list.
     */
    private var adapter: DraftAdapter? = null

    private fun loadDrafts() {
        try {
            drafts.clear()

            // The column order here defines the positional getters below: 0 is _tid and 7 is
            // quote_page. Reordering this array would shift every field.
            val cursor = Utils.getReadableDatabase().query("draft",
                arrayOf("_tid", "cid", "title", "content", "quote_json", "quote_msg_id", "quote_post_id", "quote_page"),
                null, null, null, null, null)

            // The list was already cleared above, so notifying here removes any rows that were
            // shown before the table became empty.
            if (cursor.count == 0) {
                cursor.close()
                adapter?.notifyDataSetChanged()
            } else {
                while (cursor.moveToNext()) {
                    // The constructor arguments follow the query's column order. _tid, cid and
                    // quote_page are read as ints and the rest as strings.
                    val mDraft = DBDraft(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getInt(7))
                    drafts.add(mDraft)
                }
                cursor.close()

                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            // Database errors are ignored
        }

    }

    fun refresh() {
        this.loadDrafts()
    }

    /**
     * onResume comes after onActivityCreated in the lifecycle, so the adapter exists by the first
     * refresh.
     */
    override fun onResume() {
        super.onResume()
        refresh() // <--- 呢行：每次返嚟呢個 View 就會觸發
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DraftBinding.inflate(inflater)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = requireContext()
        val parent = activity as MasterActivity
        // 定義 Listener：實作我們在 Adapter 定義好的功能
        val draftActionListener = object : DraftAdapter.DraftActionListener {
            override fun onRemove(mDraft: DBDraft) {
                val s = this@DraftListFragment
                val b = AlertDialog.Builder(requireContext(), AppController.getDialogTheme())
                b.setTitle("刪除草稿")
                b.setMessage("捨棄此草稿內容？")
                b.setPositiveButton("捨棄") { _, _ ->
                    Utils.getWritableDatabase().execSQL("DELETE FROM draft WHERE _tid='" + mDraft._tid + "'")
                    s.loadDrafts()
                }
                b.setNegativeButton("取消"){ _, _ ->
                    return@setNegativeButton
                }
                b.show()
            }
            override fun onSubmit(mDraft: DBDraft) {
                // A _tid of -1 marks a draft with no thread. Otherwise the draft reopens as a
                // reply: a draft with _tid 123 and quoteMessageId "45" replies to thread 123 with
                // msgNum 45, and a null quoteMessageId passes a null msgNum.
                if (mDraft._tid != -1) {
                    val parent = activity as MasterActivity
                    val createFragment = CreatePostFragment.newInstance(
                        CreatePostFragment.REPLY,
                        threadId = mDraft._tid,
                        msgNum = mDraft.quoteMessageId?.toInt(),
                    )
                    parent.transitionFromTop(createFragment)
                } else {
                    val parent = activity as MasterActivity
                    val createFragment = CreatePostFragment.newInstance(CreatePostFragment.NEW_POST)
                    parent.transitionFromTop(createFragment)
                }
            }

            override fun onCardClick(mDraft: DBDraft) {
                if (mDraft._tid != -1) {
                    // setting_viewpager picks ThreadPageFragment2 when true and ThreadPageFragment
                    // otherwise. Both receive the same arguments.
                    if (AppSettings.getBoolean2("setting_viewpager", false)) {
                        val parent = activity as MasterActivity
                        parent.openFragment(
                            ThreadPageFragment2.newInstance(mDraft._tid, if (mDraft.quotePage != -1) mDraft.quotePage!! else 1, mDraft.quotePostId, false, "")
                        )
                    } else {
                        val parent = activity as MasterActivity
                        parent.openFragment(
                            ThreadPageFragment.newInstance(mDraft._tid, if (mDraft.quotePage != -1) mDraft.quotePage!! else 1, mDraft.quotePostId, false, "")
                        )
                    }
                } else {
                    val parent = activity as MasterActivity
                    val createFragment = CreatePostFragment.newInstance(CreatePostFragment.NEW_POST)
                    parent.transitionFromTop(createFragment)
                }
            }
        }

        // 將 ctx, activity 同 listener 傳入
        adapter = DraftAdapter(ctx, parent, draftActionListener)
        adapter!!.setDrafts(drafts)
        if (binding.recyclerView != null) {
            binding.recyclerView.layoutManager = LinearLayoutManager(context)
        }
        binding.recyclerView.adapter = adapter

    }


    companion object {
        fun newInstance(): DraftListFragment {
            return DraftListFragment()
        }
    }
}

/*
 * Adapts a list of VideoGroup objects for a list view, putting each group's groupName in a row.
 * Rows are recycled by storing a ViewHolder in the row's tag. Row clicks are passed by position to
 * the OnItemClickListener given to setListener. setItems only swaps the list, so the view redraws
 * only after notifyDataSetChanged is called.
 */
package app.videorecord

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup

class VideoGroupAdapter(private var context: Context?, private var items: List<VideoGroup>) : BaseAdapter() {
    private var listener: OnItemClickListener? = null

    /**
     * Does nothing when no listener has been set; the clicked view is not passed on.
     */
    private fun onItemClick(adapter: VideoGroupAdapter, position: Int, v: View?) {
        adapter.listener?.onItemClick(position)
    }

    private val viewTypeCount: Int = 2
    private var separatorViewType = 0

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): VideoGroup? {
        // Returns null for an out-of-range position instead of throwing, for example position 3 in
        // a three-item list.
        return if (!items.isNullOrEmpty() && position >= 0 && position < items.size) items[position] else null
    }

    fun setItems(list: List<VideoGroup>) {
        // The list reference is replaced, not copied.
        items = list
    }

    fun setListener(listener: OnItemClickListener){
        this.listener = listener
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Indexes the list directly, so an out-of-range position throws, unlike getItem.
        val videoGroup = items[position]

        val holder: ViewHolder
        val rowView: View
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.item_videogroup, null)

            holder.label = rowView.findViewById(R.id.labelName)

            rowView.tag = holder
        } else {
            // A recycled row reuses the holder stored in its tag when it was first inflated.
            holder = convertView.tag as ViewHolder
            rowView = convertView
        }
        holder.label?.text = videoGroup.groupName
        // The click listener is set again on every bind, so a recycled row reports its current
        // position rather than the position it was created for.
        rowView.setOnClickListener { v ->
            onItemClick(this, position, v)
        }
        return rowView
    }

    override fun getViewTypeCount(): Int {
        return viewTypeCount
    }

    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != separatorViewType
    }

    class ViewHolder {
        var label: TextView? = null
    }
}

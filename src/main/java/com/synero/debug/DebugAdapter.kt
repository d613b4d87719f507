/*
 * Keeps a list of debug messages for a RecyclerView, showing each as one text row and removing it
 * after its own duration.
 */
package com.synero.debug

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.synero.command.R

class DebugAdapter : RecyclerView.Adapter<DebugAdapter.DebugViewHolder>() {
    private val _messages = mutableListOf<DebugMessage>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DebugViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.frg_view_item, parent, false)
        return DebugViewHolder(view)
    }

    override fun onBindViewHolder(holder: DebugViewHolder, position: Int) {
        val item = _messages[position]
        holder.bind(item.text)
    }

    override fun getItemCount(): Int = _messages.size

    fun addMessage(msg: DebugMessage) {
        _messages.add(msg)
        // The new message is always last, so its position is size minus one.
        notifyItemInserted(_messages.size - 1)

        // The removal runs on the main thread once durationMs has passed.
        Handler(Looper.getMainLooper()).postDelayed({
            // The index is looked up again because earlier removals shift positions: with A and B
            // listed, B moves from 1 to 0 once A goes; a message that is no longer found gives -1
            // and is skipped.
            val index = _messages.indexOf(msg)
            if (index >= 0) {
                _messages.removeAt(index)
                notifyItemRemoved(index)
            }
        }, msg.durationMs)
    }

    class DebugViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textMain: TextView = itemView.findViewById(R.id.textItem)

        fun bind(message: String) {
            textMain.text = message
        }
    }
}

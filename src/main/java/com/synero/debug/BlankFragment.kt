/*
 * Fragment that inflates frg_view and shows timed lines of debug text in a vertical list backed by
 * DebugAdapter.
 */
package com.synero.debug

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synero.command.R

import kotlin.jvm.JvmStatic

class BlankFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance() = BlankFragment()
    }

    /**
     * Set in onViewCreated; calling showDebug before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DebugAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.debugRecyclerView)
        adapter = DebugAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The listener returns false and the root view is neither clickable nor focusable, so this
        // view does not consume touches.
        view.setOnTouchListener { _, _ -> false }
        view.isClickable = false
        view.isFocusable = false
    }

    /**
     * Each message stays in the list for durationMs, which is 5000 ms unless given.
     */
    fun showDebug(msg: String, durationMs: Long = 5000L) {
        adapter.addMessage(DebugMessage(msg, durationMs))
    }
}

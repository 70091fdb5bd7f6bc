/*
 * Event page of the main pager. Its note field is the only state it guards, and needConfirmLeave
 * lets the host ask before switching away.
 */
package com.zenlator.cgms.fragment.event2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.zenlator.cgms.R
import com.zenlator.cgms.dialog.ConfirmDialog

class EventFragmentV2 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_event, container, false)

    /** With an unsaved note, asks first: yes drops the note and calls [onLeave]. Answers whether it asked. */
    fun needConfirmLeave(onLeave: () -> Unit): Boolean {
        // Before the view exists there is no note, so leaving is allowed without asking.
        val note = view?.findViewById<EditText>(R.id.event_note) ?: return false
        if (note.text.isEmpty()) return false
        // Cancel keeps the note and never calls onLeave.
        ConfirmDialog.show(requireContext(), getString(R.string.event_leave), "") {
            note.text.clear()
            onLeave()
        }
        // True means the answer comes later through the dialog, so the caller must not leave now.
        return true
    }
}

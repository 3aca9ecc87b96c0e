/*
 * Fills an edit field with the incoming URL. On save, it returns the trimmed text to the caller
 * with LoginActivity's success code and closes.
 */
package com.app.inreswait.admin.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.app.inreswait.admin.common.ReserveActivity
import com.app.inrestowait.R

/** Edits the server URL given under "url" and returns the new one under the same key. */
class ServerSelection : ReserveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_selection)
        val urlView = findViewById<EditText>(R.id.server_url)
        urlView.setText(intent.getStringExtra("url"))
        findViewById<Button>(R.id.save).setOnClickListener {
            setResult(LoginActivity.SERVER_SELECTION_REQUEST_SUCCESS,
                Intent().putExtra("url", urlView.text.toString().trim()))
            finish()
        }
    }
}

/*
 * Signs a user in. loginUser checks that both fields are filled, then sendLoginRequest posts them
 * to the server's loginUser endpoint through the shared Volley queue. The reply is read as a JSON
 * array. A SUCCESS entry stores the user's id, email, name and an isLoggedIn flag in TinyDB, then
 * replaces this screen with MainActivity, which reads those keys.
 */
package com.quavarix.gtl

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray

class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the response listener writes the session keys through it.
     */
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tinyDB = TinyDB(this)
    }

    /**
     * The View argument is not read; only the two text fields matter.
     */
    fun loginUser(view: View) {
        val emailAddress = findViewById<EditText>(R.id.editTextEmail).text.toString()
        val password = findViewById<EditText>(R.id.editTextPassword).text.toString()

        // isBlank also rejects input made only of spaces, such as "  ".
        if (emailAddress.isBlank() || password.isBlank()) {
            toastMsg("Enter Email address and Password")
        } else {
//            send login request to server
            sendLoginRequest(emailAddress, password)
        }
    }

    private fun sendLoginRequest(emailAddress: String, password: String) {
        toastMsg("Please wait...")
        // Every attempt goes through the app's one request queue.
        val queue = Config.requestQueue(this)
        val url = Config.baseUrl.plus("index.php/app/loginUser")

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                println("RESULT_LOGIN: $response")
                // Any parse error, including a missing key in an entry, ends in the catch below
                // and shows the generic failure message.
                try {
                    val arr = JSONArray(response)
                    if (arr.length() > 0) {
                        // Each entry in the array is acted on in order.
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            // userId and name are read before status is checked. A NOT_FOUND entry
                            // must therefore carry both keys, or it falls into the catch instead
                            // of showing its alert.
                            val userId = obj.getInt("userId")
                            val displayName = obj.getString("name")
                            val alert = obj.getString("alert")
                            val status = obj.getString("status")

                            when (status) {
                                "SUCCESS" -> {
                                    tinyDB.putInt("userId",userId)
                                    tinyDB.putString("emailAddress",emailAddress)
                                    tinyDB.putString("name",displayName)
                                    // isLoggedIn is the flag that MainActivity.checkUserStatus
                                    // tests on every resume.
                                    tinyDB.putBoolean("isLoggedIn",true)
                                    val intent = Intent(this, MainActivity::class.java)
                                    startActivity(intent)
                                    // finish removes the login screen, so pressing back in
                                    // MainActivity does not return here.
                                    finish()
                                }
                                "NOT_FOUND" -> {
                                    toastMsg(alert)
                                }
                                else -> {
                                    toastMsg("Failed to login, please try again")
                                }
                            }
                        }
                    } else {
                        // An empty array is treated as a failed login.
                        toastMsg("Failed to login, please try again")
                    }
                } catch (e: Exception) {
                    toastMsg("Failed to login, please try again")
                    println("RESULT_LOGIN: ${e.message}")
                }
            },
            Response.ErrorListener { error ->
                toastMsg("Failed to login, please try again")
                println("RESULT_LOGIN: ${error.message}")
            }) {
            // Volley form-encodes these pairs into the POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["emailAddress"] = emailAddress
                params["password"] = password
                return params
            }
        }

        // Sets a 50000 ms initial timeout, up to 10 retries and a backoff multiplier of 1.0;
        // verifyTicket in MainActivity uses the same values.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1.0f)
        queue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


}

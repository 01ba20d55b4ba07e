/*
 * Collects a truck's loading details from seven text fields, posts them to the server with Volley,
 * and reads back a JSON array describing the result. processLoading checks the input and calls
 * sendDataToServer, which builds the POST request and adds it to the queue. When an entry reports
 * SUCCESS, the truck and driver are saved in TinyDB and the screen hands over to
 * TruckBalesActivity. tinyDB must be set in onCreate before any request is built, because
 * getParams also reads the user id and name already stored there.
 */
package com.quavarix.gtl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject

class RecordLoadingActivity : AppCompatActivity() {
    /**
     * This is assigned in onCreate; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tinyDB:TinyDB
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_loading)
        tinyDB = TinyDB(this)
    }

    fun processLoading(view: View) {


        val driverName = findViewById<EditText>(R.id.editDriverName).text.toString()
        val driverPhone = findViewById<EditText>(R.id.editDriverPhone).text.toString()
        val truckNo = findViewById<EditText>(R.id.editTruckNo).text.toString()
        val fromLoc  = findViewById<EditText>(R.id.editFromLoc).text.toString()
        val toLoc  = findViewById<EditText>(R.id.editToLoc).text.toString()
        val sealNo  = findViewById<EditText>(R.id.editSealNo).text.toString()
        val saleNo = findViewById<EditText>(R.id.editSaleNo).text.toString()

        // isNotBlank also rejects fields that hold only spaces, so "  " counts as empty and
        // nothing is sent.
        if (driverName.isNotBlank() && driverPhone.isNotBlank() && truckNo.isNotBlank() && fromLoc.isNotBlank() && toLoc.isNotBlank() && sealNo.isNotBlank() && saleNo.isNotBlank()) {
            //all field not blank
            sendDataToServer(driverName, driverPhone, truckNo, fromLoc, toLoc, sealNo, saleNo)
        } else {
            toastMsg("Enter all details")
        }

    }


    private fun sendDataToServer(driverName: String, driverPhone: String, truckNo: String, fromLoc: String, toLoc: String, sealNo: String, saleNo: String) {

        // The toast appears before the request is queued, and the answer arrives later on the
        // listeners.
        toastMsg("Please wait...")
        val queue = Config.requestQueue(this)
        val url = "https://logistics.example/index.php/app/saveLoading"

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                println("RESULT: $response")
                try {
                    // A body that is not a JSON array throws here and ends in the catch, showing
                    // the failed message.
                    val jsonArray = JSONArray(response)
                    val length = jsonArray.length()
                    // An empty array, such as "[]", is treated as a failure.
                    if (length > 0) {
                        for (i in 0 until length) {
                            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                            // getInt and getString throw if truckId, alert or status is missing,
                            // so every entry needs all three, even when status is not SUCCESS.
                            val truckId = jsonObject.getInt("truckId")
                            val alert = jsonObject.getString("alert")
                            when (jsonObject.getString("status")) {
                                "SUCCESS" -> {
                                    tinyDB.putInt("truckId", truckId)
                                    tinyDB.putString("truckNo", truckNo)
                                    tinyDB.putString("driverName", driverName)
                                    // isLoading set to true and truckHasBale set to false record a
                                    // new loading that has no bales yet.
                                    tinyDB.putBoolean("isLoading", true)
                                    tinyDB.putBoolean("truckHasBale", false)
                                    val intent = Intent(this, TruckBalesActivity::class.java)
                                    startActivity(intent)
                                    // finish removes this form from the back stack, so pressing
                                    // back on the next screen does not return here.
                                    finish()
                                }
                                "NOT_FOUND" -> toastMsg(alert)
                                else -> toastMsg(getString(R.string.failed))
                            }
                        }
                    } else {
                        toastMsg(getString(R.string.failed))
                    }
                } catch (e: Exception) {
                    toastMsg(getString(R.string.failed))
                }
            },
            Response.ErrorListener {
                // Network errors and timeouts all end with the same generic message.
                toastMsg(getString(R.string.failed))
            }) {
            override fun getParams(): Map<String, String> {
                // Volley sends these values as form fields in the POST body; the user id and
                // supervisor name come from TinyDB, not from the form.
                return mapOf(
                    "driverName" to driverName,
                    "truckNo" to truckNo,
                    "fromLoc" to fromLoc,
                    "toLoc" to toLoc,
                    "sealNo" to sealNo,
                    "saleNo" to saleNo,
                    "loadingUserId" to tinyDB.getInt("userId").toString(),
                    "supervisorLoading" to tinyDB.getString("name"),
                    "driverPhone" to driverPhone
                )
            }
        }
        // The request allows 50000 ms, makes 0 retries and uses a multiplier of 1.0, so a single
        // attempt waits up to 50 seconds before ErrorListener runs.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                0, 1.0f,
            )
        )
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()}
}

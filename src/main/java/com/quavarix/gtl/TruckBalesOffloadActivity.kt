/*
 * Runs the bale offloading screen for one truck, showing the truck and driver saved in TinyDB and
 * sending each scanned bale ticket to the offload service. A scan opens the ZXing scanner, and its
 * result reaches onActivityResult, then sendTicket, which posts the barcode with the truck and
 * user ids. Each SUCCESS reply raises the offloadedCount stored in TinyDB. Closing compares
 * offloadedCount with noLoads and asks for confirmation when they differ. The isOffloading flag is
 * cleared only by the finishLoading confirmation, and onResume closes the screen whenever it is
 * false.
 */
package com.quavarix.gtl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.zxing.integration.android.IntentIntegrator

import org.json.JSONArray

class TruckBalesOffloadActivity : AppCompatActivity() {

    /**
     * Set in onCreate; every other method reads it, so none may run before onCreate.
     */
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_truck_bales_offload)

        tinyDB = TinyDB(this)
        findViewById<TextView>(R.id.tvTruckNo).text = tinyDB.getString("truckNo")
        findViewById<TextView>(R.id.tvDriverName).text = tinyDB.getString("driverName")

    }

    /**
     * When the counts match, back closes at once. Otherwise it asks first. Neither path clears
     * isOffloading.
     */
    override fun onBackPressed() {
        val noLoaded = tinyDB.getInt("offloadedCount")
        val noLoads = tinyDB.getInt("noLoads")
        if (noLoaded == noLoads) {
            finish()
        } else {
            closeActivity()
        }
    }

    /**
     * For example, with noLoads 10 and offloadedCount 7, the dialog reports 10 and 7. Choosing Yes
     * finishes the screen but leaves isOffloading set.
     */
    private fun closeActivity() {
        val noLoaded = tinyDB.getInt("offloadedCount")
        val noLoads = tinyDB.getInt("noLoads")

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm!")
        builder.setMessage(
            "You have not offloaded all bales, This truck has $noLoads bales, You offloaded $noLoaded bales. Are you sure you still want to close?"
        )
        builder.setCancelable(false)
        builder.setPositiveButton("Yes") { _, _ ->
            finish()

        }
        builder.setNegativeButton("No") { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from the scanner, so clearing the flag elsewhere closes this screen
        // the next time it resumes.
        val isOffloading = tinyDB.getBoolean("isOffloading")
        if (isOffloading == false) {
            finish()
        }
    }

    fun finishLoading(view: View) {
        val noLoaded = tinyDB.getInt("offloadedCount")
        val noLoads = tinyDB.getInt("noLoads")
        if (noLoaded == noLoads) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Confirm!")
            builder.setMessage(
                "Seems you have offloaded all bales, Close now?"
            )
            builder.setCancelable(false)
            // This is the only place the screen clears isOffloading, which ends the offloading
            // session for onResume.
            builder.setPositiveButton("Yes") { _, _ ->
                tinyDB.putBoolean("isOffloading", false)
                finish()
            }
            builder.setNegativeButton("No") { dialog, _ ->
                dialog.cancel()
            }
            builder.show()
        } else {
            closeActivity()
        }
    }

    fun scanTicket(view: View) {
        openScanner()
    }

    /**
     * Restricted to QR formats and camera 0. The scan result comes back through onActivityResult.
     */
    private fun openScanner() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
        integrator.setPrompt("Scan Bale Ticket")
        integrator.setCameraId(0)
        integrator.setBeepEnabled(true)
        integrator.setBarcodeImageEnabled(true)
        integrator.initiateScan()
    }

    /**
     * requestCode is not checked, so any OK result that carries SCAN_RESULT is sent as a ticket. A
     * cancelled scan only shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val barcode = data!!.getStringExtra("SCAN_RESULT");
            sendTicket(barcode!!)
        } else {
            toastMsg("Failed to scan")
        }
    }

    private fun sendTicket(barcode: String) {
        toastMsg("Validating Ticket, please wait...")

        val url = "https://offload-service.example/index.php/app/saveOffloadTruckBales"
        val queue: RequestQueue = Config.requestQueue(this)
        val postRequest: StringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                System.out.println("RESULT: $response")

                try {
                    // Every element must hold weight, alert, gradeName and status. A missing key
                    // or a non-array body jumps to the catch, which shows failed_verify. Elements
                    // handled before the failure keep their effects.
                    val json = JSONArray(response)
                    val jsonLen = json.length()
                    if (jsonLen > 0) {
                        for (i in 0 until jsonLen) {
                            val jsonObject = json.getJSONObject(i)
                            val weight = jsonObject.getDouble("weight")
                            val msg = jsonObject.getString("alert")
                            val gradeName = jsonObject.getString("gradeName")
                            val status = jsonObject.getString("status")
                            when (status) {
                                "SUCCESS" -> {
                                    // Adds one for each SUCCESS element. For example, 4 becomes 5,
                                    // and once the count equals noLoads, finishLoading offers to
                                    // close.
                                    val counter = tinyDB.getInt("offloadedCount")
                                    tinyDB.putInt("offloadedCount", counter+1)
                                    findViewById<TextView>(R.id.tvResult).text = "Offloaded Bale\nGrade: $gradeName \nWeight: $weight Kg"
                                    toastMsg(msg)
                                }
                                "NOT_FOUND" -> {findViewById<TextView>(R.id.tvResult).text = msg}
                                else -> {findViewById<TextView>(R.id.tvResult).text = getString(R.string.failed_verify)}
                            }
                        }
                    } else {
                        toastMsg(getString(R.string.failed_verify))
                    }
                } catch (e: Exception) {
                    toastMsg(getString(R.string.failed_verify))
                }
            },
            Response.ErrorListener { error ->
                toastMsg(getString(R.string.failed))
            }) {
            // Sent as form fields. truckId and userId are read from TinyDB when the request is
            // built, not when the screen opened.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["barcode_id"] = barcode
                params["truck_id"] = tinyDB.getInt("truckId").toString()
                params["userId"] = tinyDB.getInt("userId").toString()

                return params
            }
        }
        // One attempt, waiting up to 50,000 ms: a retry after a timeout could store the bale again.
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                0,
                1.0f
            )
        );
        // The response and error listeners run later, so the validating toast appears before any
        // result.
        queue.add(postRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Runs the truck-loading screen. It shows the truck and driver held in TinyDB, loads the season's
 * grades from the server into a spinner, then scans QR bale tickets and posts each one to the
 * server. A normal scan is sent at once. A rebatched scan opens a weight and grade form, and the
 * save button sends the stored barcode with those values. TinyDB holds the state between steps:
 * isRebatched, weight, grade_id and barcodeId are written before getParams reads them, and
 * truckHasBale and isLoading decide how finishing works and when the screen closes.
 */
package com.quavarix.gtl

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.zxing.integration.android.IntentIntegrator

import kotlinx.android.synthetic.main.activity_truck_bales.*

import org.json.JSONArray
import org.json.JSONObject

class TruckBalesActivity : AppCompatActivity() {

    /**
     * Grades in the same order as the spinner entries, so a spinner position indexes this list
     * directly when a ticket is saved.
     */
    var gradesList = ArrayList<Grade>()
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_truck_bales)

        tinyDB = TinyDB(this)

        tvTruckNo.text = tinyDB.getString("truckNo")
        tvDriverName.text = tinyDB.getString("driverName")

        fetchGrades()

        // Sets rebatch mode before scanning, so onActivityResult stores the barcode and shows the
        // form instead of sending the ticket.
        btnScanRebatched.setOnClickListener {
            tinyDB.putString("isRebatched", "Yes")
            tinyDB.putString("weight", "0")
            tinyDB.putString("grade_id", "0")
            openScanner()
        }

        btnSaveTicket.setOnClickListener {
            // The position is negative when the spinner has no entries, for example before the
            // grades arrive, so nothing is sent.
            if (spinnerGradeRebatch.selectedItemPosition < 0) return@setOnClickListener
            val weight = editWeightRebatch.text.toString()
            val selectedGrade: Int= gradesList[spinnerGradeRebatch.selectedItemPosition].gradeId
            tinyDB.putString("weight", weight)
            tinyDB.putString("grade_id", selectedGrade.toString())
            // The barcode saved by onActivityResult from the last rebatched scan.
            val barcodeId: String = tinyDB.getString("barcodeId")
            sendTicket(barcodeId)
            // Clearing the form here does not affect the request, because getParams reads weight
            // and grade_id from TinyDB, and both were written above.
            hideViews()
        }
    }

    private fun fetchGrades() {
        // Emptying the list first keeps grades from being added twice if they are fetched again.
        if (gradesList.size > 0)
            gradesList.clear()
        toastMsg("Loading Grades")
        val queue = Config.requestQueue(this)
        val url = "https://api.example/index.php/app/gradesList"
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener {
                try {
                    val jsArr = JSONArray(it)
                    val size = jsArr.length()
                    // An empty array closes the screen, because a rebatched ticket could not be
                    // given a grade.
                    if (size > 0) {
                        for (a in 0 until size) {
                            val jsObj: JSONObject = jsArr.getJSONObject(a)
                            val id = jsObj.getInt("gradeId")
                            val name = jsObj.getString("gradeName")
                            val price = jsObj.getDouble("pricePerKg")
                            gradesList.add(Grade(id, name, price))
                        }
                        populateSpinnerGrades()
                    } else {
                        toastMsg("No Grades found, try again")
                        finish()
                    }
                } catch (e: Exception) {
                    toastMsg("Failed loading grades, try gain")
                    finish()
                }
            },
            Response.ErrorListener { error ->
                toastMsg("Failed loading grades, try gain")
                finish()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val param = HashMap<String, String>()
                // The user and season ids are read from TinyDB as ints and sent as strings.
                param["userId"] = tinyDB.getInt("userId").toString()
                param["seasonId"] = tinyDB.getInt("seasonId").toString()
                return param
            }
        }
        // Volley waits 50 s and retries up to 10 times. The backoff multiplier adds timeout times
        // multiplier after each failure, so with a multiplier of 1 the waits go 50 s, 100 s, 200 s
        // and so on.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    private fun populateSpinnerGrades() {
        val grades = ArrayList<String>()
        val size = gradesList.size
        for (a in 0 until size) {
            // Builds each label from the grade name and price, for example a grade "A" at 2.5
            // gives "A ($2.5/Kg)".
            grades.add(gradesList[a].gradeName + " ($"+gradesList[a].pricePerKg+"/Kg)")
        }
        val gradeArrayAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, grades)
        gradeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerGradeRebatch.adapter = gradeArrayAdapter
    }

    override fun onResume() {
        super.onResume()
        // Close the screen once the loading session has ended
        val isLoading: Boolean = tinyDB.getBoolean("isLoading")
        // onResume also runs when control comes back from the scanner, so this check is repeated
        // after every scan.
        if(!isLoading){
            finish()
        }
    }

    /**
     * Both branches ask for confirmation. On Yes, both clear isLoading and close the screen.
     * truckHasBale is set only by a SUCCESS reply in sendTicket, so it decides which warning is
     * shown.
     */
    fun finishLoading(view: View) {
        val truckHasBale: Boolean = tinyDB.getBoolean("truckHasBale")
        if(truckHasBale){
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Confirm!")
            builder.setMessage("Are you sure you have loaded all required bales in this Truck?")
            builder.setCancelable(false)
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, id ->
                tinyDB.putBoolean("isLoading", false)
                finish()
            })
            builder.setNegativeButton("No", { dialog, id ->
                dialog.cancel()
            })
            builder.show()
        }else{
            tvResult.text = getString(R.string.no_bale)
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Confirm!")
            builder.setMessage("You have not loaded any bale in this truck. Are you sure you want to close?")
            builder.setCancelable(false)
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, id ->
                tinyDB.putBoolean("isLoading", false)
                finish()
            })
            builder.setNegativeButton("No", { dialog, id ->
                dialog.cancel()
            })
            builder.show()
        }
    }

    /**
     * Normal mode: "No" makes onActivityResult send the scan straight away, and hideViews discards
     * any half-filled rebatch form.
     */
    fun scanTicket(view: View){
        tinyDB.putString("isRebatched", "No")
        tinyDB.putString("weight", "0")
        tinyDB.putString("grade_id", "0")
        hideViews()
        openScanner()
    }

    /**
     * Starts the scanner restricted to QR codes. Its result comes back through onActivityResult.
     */
    private fun openScanner() {
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
        intentIntegrator.setPrompt("Scan Bale Ticket")
        intentIntegrator.setCameraId(0)
        intentIntegrator.setBeepEnabled(true)
        intentIntegrator.setBarcodeImageEnabled(true)
        intentIntegrator.initiateScan()
    }

    /**
     * Any RESULT_OK result is treated as a scan, and the SCAN_RESULT extra holds the scanned text.
     * A cancelled scan only shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == RESULT_OK) {
            val ticket = intent!!.getStringExtra("SCAN_RESULT")
            // Only the exact value "No" sends immediately. Any other value, such as "Yes", takes
            // the rebatch path.
            if(tinyDB.getString("isRebatched") == "No") {
                sendTicket(ticket!!)
            }else{
                showViews()
                tinyDB.putString("barcodeId", ticket)
            }
        } else {
            toastMsg("Failed to scan")
        }
    }

    private fun showViews(){
        editWeightRebatch.visibility = View.VISIBLE
        spinnerGradeRebatch.visibility = View.VISIBLE
        btnSaveTicket.visibility = View.VISIBLE
    }

    /**
     * Also empties the weight field, so the next rebatch starts blank.
     */
    private fun hideViews(){
        editWeightRebatch.setText("")
        editWeightRebatch.visibility = View.GONE
        spinnerGradeRebatch.visibility = View.GONE
        btnSaveTicket.visibility = View.GONE
    }

    /**
     * Posts the barcode together with the mode, weight, grade and truck id that TinyDB holds when
     * Volley builds the request body.
     */
    private fun sendTicket(barcodeId: String) {
        toastMsg("Saving Ticket, please wait...")
        val queue = Config.requestQueue(this)
        val url = "https://api.example/index.php/app/saveTruckBales"
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener {
                println("RESULT_BALE: $it")
                try {
                    val jsArr = JSONArray(it)
                    val size = jsArr.length()
                    if (size > 0) {
                        for (a in 0 until size) {
                            val jsObj: JSONObject = jsArr.getJSONObject(a)
                            val weight = jsObj.getDouble("weight")
                            val alert = jsObj.getString("alert")
                            val gradeName = jsObj.getString("gradeName")
                            // Handles each reply element in turn, so tvResult shows the last one.
                            // For SUCCESS with weight 45.0, tvResult shows "Weight: 45.0 Kg".
                            // NOT_FOUND shows the server's alert, and any other status shows the
                            // failed_verify text.
                            when (jsObj.getString("status")){
                                "SUCCESS" -> {
                                    tinyDB.putBoolean("truckHasBale", true)
                                    tvResult.text = "Bale Loaded\nGrade: $gradeName \nWeight: $weight" + " Kg"
                                    toastMsg(alert)
                                }
                                "NOT_FOUND" -> {
                                    tvResult.text = alert
                                }
                                else -> {
                                    tvResult.text = getString(R.string.failed_verify)
                                }
                            }
                        }
                    } else {
                        toastMsg(getString(R.string.failed_verify))
                    }
                } catch (e: Exception) {
                    println("RESULT_BALE: " + e.message)
                    toastMsg(getString(R.string.failed_verify))
                }
            },
            Response.ErrorListener { error ->
                println("RESULT_BALE: " + error.message)
                toastMsg(getString(R.string.failed))
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val param = HashMap<String, String>()
                param["barcode_id"] = barcodeId
                param["isRebatched"] = tinyDB.getString("isRebatched")
                param["weight"] = tinyDB.getString("weight")
                param["grade_id"] = tinyDB.getString("grade_id")
                param["truck_id"] = tinyDB.getInt("truckId").toString()
                return param
            }
        }
        // With zero retries, a save that times out after 50 s is not sent again by Volley.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Shows a short toast, which is used for progress and error messages throughout this screen.
     */
    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

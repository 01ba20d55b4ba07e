/*
 * Records a grower's purchase against a scanned bale ticket. Grades are loaded from the server
 * when the screen opens and shown in a spinner, the scan button launches a QR scanner, and the
 * server must verify the scanned code before a purchase can be saved. A VALID verification stores
 * the season, market, district, region and barcode in TinyDB and swaps the scan button for the
 * save button. The save request reads those stored values, so a ticket must be verified before
 * saving. Every save reply swaps the buttons back, and a SUCCESS also clears the weight and
 * reopens the scanner for the next bale.
 */
package com.quavarix.gtl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.zxing.integration.android.IntentIntegrator
import kotlinx.android.synthetic.main.activity_record_purchases.*
import org.json.JSONArray

class RecordPurchasesActivity : AppCompatActivity() {

    /**
     * Persistent key-value store shared by all three requests: each one reads userId from it, and
     * verifyTicket writes the ticket-derived ids that sendPurchasesData later sends.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Grades in the order the server returns them; the spinner is built in the same order, so a
     * spinner position indexes straight into this list.
     */
    var gradesList = ArrayList<Grade>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_purchases)

        //initialize TinyDB
        tinyDB = TinyDB(this)

        // Loaded before any scan so the grade spinner is filled by the time a ticket is verified;
        // if loading fails, the activity closes.
        fetchGrades()

        btnScan.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openScanner()
            }

        })

    }

    /**
     * Reads the form and the selected grade's id and price, then sends the purchase only when
     * grower number and weight are both non-blank. The View parameter is not used.
     */
    fun savePurchases(v: View) {

        val growerNo = editGrowerNo.text.toString()
        // A negative position means nothing is selected, for example when the grade list is empty,
        // and indexing gradesList with it would throw.
        if (spinnerGrade.selectedItemPosition < 0) return
        val gradeId = gradesList[spinnerGrade.selectedItemPosition].gradeId
        val gradePrice = gradesList[spinnerGrade.selectedItemPosition].pricePerKg
        val weight = editWeight.text.toString()

        if (! (growerNo.isBlank() || weight.isBlank()) )
        {
            //save purchase record
            sendPurchasesData(growerNo, gradeId, gradePrice, weight)
        } else {
            toastMsg("Enter all details")
        }
    }

    /**
     * Posts one purchase; the server reply is a JSON array of objects, each carrying status and
     * alert. Whatever the status, the save button is hidden and the scan button shown again, so
     * each purchase needs a freshly verified ticket.
     */
    private fun sendPurchasesData(growerNo: String, gradeId: Int, gradePrice: Double, weight: String) {

        toastMsg("Saving data, please wait...")

        val requestQueue = Config.requestQueue(this)

        val stringRequest = object: StringRequest(Request.Method.POST, "https://purchases.example/index.php/app/savePurchases",
            Response.Listener<String> {
                    response ->
                println("RESULT " + response)
                try {

                    // A reply that is not a JSON array, or an element without alert or status,
                    // throws and falls through to the generic failure toast.
                    val jsonArray = JSONArray(response)
                    val size = jsonArray.length()
                    if (size > 0) {

                        for (i in 0 .. size - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val alert = jsonObject.getString("alert")
                            val status = jsonObject.getString("status")
                            when (status) {

                                "FAILED" -> {
                                    toastMsg(alert)
                                    btnSavePruchases.visibility = GONE
                                    btnScan.visibility = VISIBLE
                                }

                                "SUCCESS" -> {
                                    toastMsg(alert)
                                    editWeight.setText("")
                                    btnSavePruchases.visibility = GONE
                                    btnScan.visibility = VISIBLE
                                    // Reopens the scanner straight away so the next bale can be
                                    // recorded.
                                    openScanner()
                                }

                                else -> {
                                    toastMsg(alert)
                                    btnSavePruchases.visibility = GONE
                                    btnScan.visibility = VISIBLE
                                }
                            }
                        }
                    } else {
                        // An empty array counts as a failure, and the buttons stay as they were.
                        toastMsg(getString(R.string.failed))
                    }
                }
                catch (error: Exception) {
                    toastMsg(getString(R.string.failed))
                }
            },
            Response.ErrorListener {
                error ->
                toastMsg(getString(R.string.failed))
            }
        ) {
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params.put("growerNo", growerNo)
                params.put("gradeId", gradeId.toString())
                params.put("gradePrice", gradePrice.toString())
                params.put("weight", weight)
                // Besides the form values, the request sends userId and the ids and barcode stored
                // in TinyDB by the last VALID ticket verification.
                params.put("userId", tinyDB.getInt("userId").toString())
                params.put("seasonId", tinyDB.getInt("seasonId").toString())
                params.put("districtId", tinyDB.getInt("districtId").toString())
                params.put("regionId", tinyDB.getInt("regionId").toString())
                params.put("barcodeId", tinyDB.getString("barcodeId"))
                params.put("marketId", tinyDB.getInt("marketId").toString())
                return params
            }
        }
        // Volley policy of a 50000 ms timeout, no retries and backoff multiplier 1, so a timed-out
        // save is not resent.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, 1f)
        requestQueue.add(stringRequest)
    }

    private fun fetchGrades() {

        // Cleared first so a repeat call does not append duplicate grades.
        if (gradesList.size > 0) gradesList.clear()

        toastMsg("Loading Grades")

        val requestQueue = Config.requestQueue(this)

        val stringRequest = object : StringRequest(Request.Method.POST, "https://purchases.example/index.php/app/gradesList",
            Response.Listener<String> {
                response ->
                try {
                    val jsonArray = JSONArray(response)
                    val size = jsonArray.length()
                    if (size > 0) {
                        for (i in 0 .. size - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val gradeId = jsonObject.getInt("gradeId")
                            val gradeName = jsonObject.getString("gradeName")
                            // Each element needs gradeId, gradeName and pricePerKg; a missing or
                            // mistyped field throws, and the catch closes the activity.
                            val pricePerKg = jsonObject.getDouble("pricePerKg")
                            gradesList.add(Grade(gradeId, gradeName, pricePerKg))
                        }

                        //populate grade names in spinner
                        populateSpinnerGrades()

                    } else {
                        toastMsg("No Grades found, try again")
                        // Without grades no purchase can be saved, so the activity closes.
                        finish()
                    }
                } catch (e: Exception) {
                    //failed fetching grades
                    toastMsg("Failed loading grades, try gain")
                    finish()
                }
            },
            Response.ErrorListener {
                error ->
                toastMsg("Failed loading grades, try gain")
                finish()
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("userId", tinyDB.getInt("userId").toString())
                params.put("seasonId", tinyDB.getInt("seasonId").toString())
                return params
            }
        }

        // 50000 ms timeout with up to 10 retries and backoff multiplier 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1f)
        requestQueue.add(stringRequest)
    }

    private fun populateSpinnerGrades() {
        val spinnerList = ArrayList<String>()
        // Builds one label per grade in list order, e.g. Grade(1, A, 2.5) is shown as A ($2.5/Kg).
        for (i in 0 .. gradesList.size - 1) spinnerList.add(gradesList[i].gradeName + " ($" + gradesList[i].pricePerKg + "/Kg)")
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerGrade.adapter = arrayAdapter
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts a QR-only scan through ZXing's IntentIntegrator; the result comes back through
     * onActivityResult.
     */
    private fun openScanner() {
        val scanIntegrator = IntentIntegrator(this)
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
        scanIntegrator.setPrompt("Scan Bale Ticket")
        scanIntegrator.setCameraId(0)
        scanIntegrator.setBeepEnabled(true)
        scanIntegrator.setBarcodeImageEnabled(true)
        scanIntegrator.initiateScan()
    }

    /**
     * Any non-OK result, including the user backing out of the scanner, only shows a toast. The
     * requestCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        if (resultCode == Activity.RESULT_OK) {

            // SCAN_RESULT holds the decoded QR text, which becomes the barcodeId sent for
            // verification.
            val barcodeId: String = intentData!!.getStringExtra("SCAN_RESULT")

            //call web service to verify ticket
            verifyTicket(barcodeId)

        } else {
            toastMsg("Failed to scan")
        }
    }

    /**
     * Asks the server whether the scanned ticket is valid for this user. Each reply element must
     * carry seasonId, marketId, regionId, districtId, alert and status, or parsing fails and the
     * verify-failure toast shows.
     */
    private fun verifyTicket(barcodeId: String) {

        toastMsg("Verifying Ticket, please wait...")

       val requestQueue = Config.requestQueue(this)

        val stringRequest = object: StringRequest(Request.Method.POST, "https://purchases.example/index.php/app/verifyTicket",
            Response.Listener<String> {
                response ->
                try {
                    val jsonArray = JSONArray(response)
                    val size = jsonArray.length()
                    if (size > 0) {
                        for (i in 0 .. size - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val seasonId = jsonObject.getInt("seasonId")
                            val marketId = jsonObject.getInt("marketId")
                            val regionId = jsonObject.getInt("regionId")
                            val districtId = jsonObject.getInt("districtId")
                            val alert = jsonObject.getString("alert")
                            val status = jsonObject.getString("status")
                            when (status) {

                                "VALID" -> {
                                    // These stored values are what sendPurchasesData sends, and
                                    // they overwrite those from any earlier ticket.
                                    tinyDB.putInt("seasonId", seasonId)
                                    tinyDB.putInt("marketId", marketId)
                                    tinyDB.putInt("districtId", districtId)
                                    tinyDB.putInt("regionId", regionId)
                                    tinyDB.putString("barcodeId", barcodeId)
                                    toastMsg(alert)
                                    btnSavePruchases.visibility = VISIBLE
                                    // Only a VALID ticket exposes the save button.
                                    btnScan.visibility = GONE
                                }

                                "NOT_VALID" -> {
                                    // NOT_VALID leaves the scan button showing so another ticket
                                    // can be scanned.
                                    toastMsg(alert)
                                }

                                else -> {
                                    toastMsg(getString(R.string.failed_verify))
                                }
                            }
                        }

                    } else {
                        toastMsg(getString(R.string.failed_verify))
                    }
                } catch (error: Exception) {
                    toastMsg(getString(R.string.failed_verify))
                }
            },
            Response.ErrorListener {
                // Network or server errors show the general failure text rather than the
                // verify-failure text.
                error ->
                toastMsg(getString(R.string.failed))
            }
        ) {
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params.put("barcodeId", barcodeId)
                params.put("userId", tinyDB.getInt("userId").toString())
                return params
            }
        }
        // 50000 ms timeout with up to 10 retries and backoff multiplier 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1f)
        requestQueue.add(stringRequest)
    }

}

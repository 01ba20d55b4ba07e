/*
 * Serves as the home screen. Each time it resumes, it reads flags from TinyDB to decide what to
 * show. A user who is not logged in is sent to LoginActivity. Unfinished loading or offloading
 * work brings up a prompt to resume it. Otherwise the user's stored name and email fill the drawer
 * header. The drawer and options menu open other screens or log out. The floating button and one
 * drawer item launch a ZXing QR scanner, and the scan result comes back through onActivityResult
 * to verifyTicket, which posts it to the server and, on VALID, stores the ticket's ids before
 * opening RecordPurchasesActivity.
 */
package com.quavarix.gtl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONArray

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the same keys that LoginActivity writes; it is assigned in onCreate, which runs before
     * the onResume that reads it.
     */
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        tinyDB = TinyDB(this)

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            openScanner()
        }
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)

        // A null tint list shows the drawer's menu icons in their own colours instead of the
        // NavigationView default tint.
        navView.itemIconTintList = null

    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs each time this screen comes back to the front, so the status check and its
        // prompts repeat after returning from any other screen.
        checkUserStatus()
    }

    private fun checkUserStatus() {
        val isLoggedIn = tinyDB.getBoolean("isLoggedIn")
        val isLoading = tinyDB.getBoolean("isLoading")
        val isOffloading = tinyDB.getBoolean("isOffloading")
        // The not-logged-in case wins over the other flags. finish keeps back from returning to
        // this screen.
        if (!isLoggedIn) {
            val intent = Intent(this,LoginActivity::class.java)
            startActivity(intent)
            finish()
        }else{
            // isLoading is tested first, so if both flags are true only the loading prompt
            // appears.
            if (isLoading) {
                loadingAlert()
            } else if (isOffloading) {
                offLoadingAlert()
            } else {
                setUserProfile()
            }
        }
    }

    private fun setUserProfile() {
        val nv: NavigationView = findViewById(R.id.nav_view)
        // Header 0 is the drawer's first header view; name and emailAddress are the keys saved on
        // a successful login.
        val view: View = nv.getHeaderView(0)
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val tvUseremail: TextView = view.findViewById(R.id.tvUserEmail)

        tvUsername.text = tinyDB.getString("name")
        tvUseremail.text = tinyDB.getString("emailAddress")
    }

    private fun loadingAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm!")
        builder.setMessage(
            "You have not finished loading in truck no: ${tinyDB.getString("truckNo")}. " +
                    "Do you want to continue loading?"
        )
        // The dialog cannot be closed with back or an outside tap, so the user must choose Yes or
        // No.
        builder.setCancelable(false)
        // Yes opens the truck screen without finishing this one. The header is not filled here,
        // and while isLoading stays true the prompt returns on the next resume.
        builder.setPositiveButton("Yes") { _, _ ->
            val intent = Intent(this,TruckBalesActivity::class.java)
            startActivity(intent)
        }
        // No fills the header but leaves isLoading set, so the question is asked again on the next
        // resume.
        builder.setNegativeButton("No") { di, _ ->
            setUserProfile()
            di.cancel()
        }
        builder.show()
    }

    /**
     * Mirrors loadingAlert, using the isOffloading flag and TruckBalesOffloadActivity.
     */
    private fun offLoadingAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm!")
        builder.setMessage(
            "You have not finished offloading from truck no: ${tinyDB.getString("truckNo")}. " +
                    "Do you want to continue offloading?"
        )
        builder.setCancelable(false)
        builder.setPositiveButton("Yes") { _, _ ->
            val intent = Intent(this,TruckBalesOffloadActivity::class.java)
            startActivity(intent)
        }
        builder.setNegativeButton("No") { di, _ ->
            setUserProfile()
            di.cancel()
        }
        builder.show()
    }

    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Back closes an open drawer first; only a second press leaves the activity.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START)
        }else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only action_logout is handled here; other items are passed to super.
            R.id.action_logout -> {
                logoutUser()
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun logoutUser(){
        // Only isLoggedIn is cleared. userId, name and the other keys stay stored, but
        // checkUserStatus goes by this flag alone.
        tinyDB.putBoolean("isLoggedIn",false)
        val intent = Intent(this,LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_record_loading -> {
                val intent = Intent(this,RecordLoadingActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_record_offloading -> {
                val intent = Intent(this,TrucksActivity::class.java)
                startActivity(intent)
            }
            // Recording a purchase opens no screen directly; it goes through scanning and
            // verifyTicket.
            R.id.nav_record_purchases -> {
                openScanner()
            }
            R.id.nav_main_system -> {
                val intent = Intent(this,MainSystemActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_logout -> {
                logoutUser()
            }
        }
        // The drawer is closed after any selection, including logout.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Limits scanning to QR formats, uses camera 0, beeps on a read and keeps the barcode image;
     * the result arrives in onActivityResult.
     */
    private fun openScanner() {
        val qrCodeScanner = IntentIntegrator(this)
        qrCodeScanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
        qrCodeScanner.setPrompt("Scan Bale Ticket")
        qrCodeScanner.setCameraId(0)
        qrCodeScanner.setBeepEnabled(true)
        qrCodeScanner.setBarcodeImageEnabled(true)
        qrCodeScanner.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is not checked. Any result other than RESULT_OK, including a cancelled
        // scan, shows "Failed to scan".
        if (resultCode == Activity.RESULT_OK){
            // The scanned text is read from the SCAN_RESULT extra and passed on as the ticket id.
            val barcodeId = data!!.getStringExtra("SCAN_RESULT")
            verifyTicket(barcodeId!!)
        }else{
                toastMsg("Failed to scan")
        }
    }

    private fun verifyTicket(barcodeId: String) {
        toastMsg("Verifying Ticket, please wait...")
        val queue = Config.requestQueue(this)
        val url = Config.baseUrl.plus("index.php/app/verifyTicket")

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    // A reply that cannot be parsed, or an entry missing a key, ends in the catch
                    // and shows failed_verify.
                    val arr = JSONArray(response)
                    if (arr.length() > 0) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            // All four ids are read before status is checked, so a NOT_VALID entry
                            // must carry them too, or it shows failed_verify instead of its alert.
                            val seasonId = obj.getInt("seasonId")
                            val marketId = obj.getInt("marketId")
                            val regionId = obj.getInt("regionId")
                            val districtId = obj.getInt("districtId")

                            val alert = obj.getString("alert")
                            when (obj.getString("status")) {
                                "VALID" -> {
                                    // On VALID the ticket's season, market, district and region
                                    // ids and the barcode are saved in TinyDB before
                                    // RecordPurchasesActivity starts.
                                    tinyDB.putInt("seasonId",seasonId)
                                    tinyDB.putInt("marketId",marketId)
                                    tinyDB.putInt("districtId",districtId)
                                    tinyDB.putInt("regionId",regionId)
                                    tinyDB.putString("barcodeId",barcodeId)
                                    val intent = Intent(this,RecordPurchasesActivity::class.java)
                                    startActivity(intent)
                                    toastMsg(alert)
                                }
                                "NOT_VALID" -> toastMsg(alert)
                                else -> {
                                    toastMsg(getString(R.string.failed_verify))
                                }
                            }
                        }
                    } else {
                        // An empty array gets the same failed_verify message as an unknown status.
                        toastMsg(getString(R.string.failed_verify))
                    }
                } catch (e: Exception) {
                    toastMsg(getString(R.string.failed_verify))
                }
            },
            Response.ErrorListener {
                // Network and server errors show the separate failed string, so they can be told
                // apart from a rejected or unreadable reply.
                toastMsg(getString(R.string.failed))
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["barcodeId"] = barcodeId
                // Sends the userId that LoginActivity stored, as a decimal string.
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        // Uses the same timeout and retry settings as the login request.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1.0f)
        queue.add(stringRequest)
    }
}

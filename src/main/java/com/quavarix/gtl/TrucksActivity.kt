/*
 * Shows a season picker and a paged list of trucks for the chosen season, and starts offloading
 * for a truck the user confirms. On create it loads seasons by POST into a spinner; when the user
 * searches, the chosen season id goes to TinyDB and loadTrucks fetches the first page. As the last
 * row of a list of at least 20 is bound, the adapter asks for more trucks. It passes the id of the
 * last bound truck, and the hasMoreTrucks flag keeps it to one request at a time. Picking a truck
 * stores its details in TinyDB and hands over to TruckBalesOffloadActivity.
 */
package com.quavarix.gtl

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import kotlinx.android.synthetic.main.activity_trucks.*
import kotlinx.android.synthetic.main.truck_layout.view.*

import org.json.JSONArray

class TrucksActivity : AppCompatActivity() {
    /**
     * Filled by fetchSeasons in server order, so a spinner position indexes straight into this
     * list.
     */
    var seasonsList: ArrayList<Season> = ArrayList()
    /**
     * Backing list read directly by TruckAdapter; cleared on a new search and appended to on each
     * further page.
     */
    var trucksList: MutableList<Truck> = ArrayList()
    lateinit var tinyDB: TinyDB

    var currentSize = 0
    /**
     * Paging gate: onBindViewHolder sets it false before asking for a page, and the response sets
     * it true again if rows arrived or the request failed, or leaves it false when the server
     * returns none.
     */
    var hasMoreTrucks = true
    /**
     * Last fully visible row saved before a further page is appended, so the list can be scrolled
     * back to it afterwards.
     */
    var scrollPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trucks)
        findViewById<RecyclerView>(R.id.trucksListView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.trucksListView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        tinyDB = TinyDB(this)
        fetchSeasons()
    }
    private fun fetchSeasons() {
        // Clearing first keeps a repeat call from adding every season twice.
        if(seasonsList.size > 0) seasonsList.clear()
        toastMsg("Loading Seasons")
        val queue = Config.requestQueue(this)
        val loadRequest: StringRequest = object: StringRequest(Method.POST, "https://portal.example/index.php/app/seasonsList", Response.Listener { response ->
            try{
                val json = JSONArray(response)
                val jsonSize = json.length()
                // An empty array, a parse error and a network error all close the screen, because
                // nothing can be searched without a season.
                if(jsonSize>0) {
                    for(i in 0 until jsonSize) {
                        val jsonObject = json.getJSONObject(i)
                        val seasonId = jsonObject.getInt("seasonId")
                        val seasonName = jsonObject.getString("seasonName")
                        seasonsList.add(Season(seasonId, seasonName) )
                    }
                    populateSpinnerSeasons()
                } else {
                    toastMsg("No seasons found, try again")
                    finish()
                }
            } catch (e: Exception) {
                toastMsg("Failed loading seasons, try gain")
                finish()
            }
        }, Response.ErrorListener {
            toastMsg("Failed loading seasons, try gain")
            finish()
        }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        // Volley's policy takes a timeout in milliseconds, a maximum retry count and a backoff
        // multiplier: here 50000 ms and up to 10 retries.
        loadRequest.setRetryPolicy(DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        queue.add(loadRequest)
    }
    private fun populateSpinnerSeasons() {
        val seasonNames = ArrayList<String>()
        // Names are added in the same order as seasonsList, which keeps spinner positions and list
        // indexes in step for searchTrucks.
        for(i in 0 until seasonsList.size) seasonNames.add(seasonsList[i].seasonName)
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, seasonNames)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(dataAdapter)
    }

    fun searchTrucks(view: View) {
        // The spinner reports a negative position when nothing is selected, for example before
        // seasons have loaded, so the search does nothing then.
        if (spinner.selectedItemPosition < 0) return
        tinyDB.putInt("seasonId", seasonsList[spinner.selectedItemPosition].seasonId)
        // A truckId of 0 with loadMore false asks for the first page.
        loadTrucks(0, false)
    }
    private fun loadTrucks(truckId: Int, loadMore: Boolean) {
        // On a fresh search the old rows are dropped and the adapter notified before the request
        // goes out, so stale trucks vanish at once.
        if(trucksList.size > 0 && loadMore == false) trucksList.clear()
        if(loadMore == false) trucksListView.adapter?.notifyDataSetChanged()
        val queue = Config.requestQueue(this)
        val loadRequest: StringRequest = object: StringRequest(Method.POST, "https://portal.example/index.php/app/trucksList", Response.Listener { response ->
            if(loadMore) {
                // Read before any new rows are added, so it holds the row count before this page;
                // the new adapter reads the same trucksList.
                currentSize = TruckAdapter().itemCount
                val linearLayout: LinearLayoutManager = trucksListView.layoutManager as LinearLayoutManager
                scrollPosition = linearLayout.findLastCompletelyVisibleItemPosition()
            }
            try{
                val json = JSONArray(response)
                val jsonSize = json.length()
                // Rows are added to trucksList before the adapter is set or notified, so the view
                // never binds a position the list lacks.
                if(jsonSize>0) {
                    hasMoreTrucks = true
                    for(i in 0 until jsonSize) {
                        val jsonObject = json.getJSONObject(i)
                        val truckId = jsonObject.getInt("truckId")
                        val noLoads = jsonObject.getInt("noLoads")
                        val truckNo = jsonObject.getString("truckNo")
                        val driverName = jsonObject.getString("driverName")
                        val transDate = jsonObject.getString("transDate")
                        val fromLoc = jsonObject.getString("fromLoc")
                        val toLoc = jsonObject.getString("toLoc")
                        trucksList.add(Truck(truckId, truckNo, driverName, transDate, fromLoc, toLoc, noLoads))
                    }
                    if(loadMore == false) {
                        // A first page gets a new adapter, while later pages reuse the one in
                        // place and only notify it.
                        trucksListView.adapter = TruckAdapter()
                    }
                    if(loadMore) {
                        trucksListView.adapter?.notifyDataSetChanged()
                        trucksListView.scrollToPosition(scrollPosition)
                    }
                } else {
                    toastMsg("No Trucks Found")
                    hasMoreTrucks = false
                }
            } catch (e: Exception) {
                toastMsg("Error loading trucks")
            }
        }, Response.ErrorListener {
            hasMoreTrucks = true
            toastMsg("Try to Reload again")
        }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["truckId"] = truckId.toString()
                params["seasonId"] = tinyDB.getInt("seasonId").toString()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        loadRequest.setRetryPolicy(DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        queue.add(loadRequest)
    }

    inner class TruckAdapter: RecyclerView.Adapter<TruckAdapter.TruckViewHolder>() {
        inner class TruckViewHolder(val card:View): RecyclerView.ViewHolder(card) {}
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TruckAdapter.TruckViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.truck_layout, parent, false)
            return TruckViewHolder(view)
        }
        override fun getItemCount(): Int {
            return trucksList.size
        }
        override fun onBindViewHolder(holder: TruckViewHolder, position: Int) {
            val truck = trucksList[position]
            // Copied into locals so the click listener below keeps this row's values.
            val truckId = truck.truckId
            val truckNo = truck.truckNo
            val driverName = truck.driverName
            val transDate = truck.transDate
            val fromLoc = truck.fromLoc
            val toLoc = truck.toLoc
            val noLoads = truck.noLoads

            holder.card.tvTruckNumber.text = truckNo
            holder.card.tvTruckDriver.text = driverName
            holder.card.tvTruckDate.text = transDate
            // The route is shown as the two places joined by a dash, for example "A - B".
            holder.card.tvTruckRoute.text = "$fromLoc - $toLoc"
            holder.card.setOnClickListener {
                val dialogBuilder = AlertDialog.Builder(this@TrucksActivity)
                dialogBuilder.setTitle("Confirm!")
                dialogBuilder.setMessage("Are you sure you want to offload this Truck?")
                dialogBuilder.setCancelable(false)
                // The offload screen reads these keys. offloadedCount starts at 0 and isOffloading
                // is set, and finish() closes this screen so Back does not come back to it.
                dialogBuilder.setPositiveButton("Yes") { dialog:
                                                         DialogInterface?, whichButton: Int ->
                    tinyDB.putInt("truckId", truckId)
                    tinyDB.putInt("noLoads", noLoads)
                    tinyDB.putInt("offloadedCount", 0)
                    tinyDB.putBoolean("isOffloading", true)
                    tinyDB.putString("truckNo", truckNo)
                    tinyDB.putString("driverName", driverName)
                    startActivity(Intent(this@TrucksActivity, TruckBalesOffloadActivity::class.java))
                    finish()
                }
                dialogBuilder.setNegativeButton("No") { dialog:
                                                         DialogInterface?, whichButton: Int ->
                    dialog?.cancel()
                }
                dialogBuilder.show()
            }
            // Request the next page once the last item of a full page is bound, and not again until it arrives
            if(position >= itemCount -1 && itemCount >= 20 && hasMoreTrucks) {
                hasMoreTrucks = false
                loadTrucks(truckId, true)
            }
        }
    }
    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

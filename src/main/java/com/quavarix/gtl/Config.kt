package com.quavarix.gtl

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class Config {
    companion object {
        /**
         * Ends with a slash because endpoint paths are appended without a leading one.
         */
        const val baseUrl = "https://tobacco-portal.example/"

        private var queue: RequestQueue? = null

        /**
         * The app's one request queue, made on first use, so its worker threads start only once.
         */
        fun requestQueue(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}

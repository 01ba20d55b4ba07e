package com.quavarix.gtl

class Config {
    companion object {
        /**
         * Ends with a slash because endpoint paths are appended without a leading one.
         */
        const val baseUrl = "https://tobacco-portal.example/"
    }
}

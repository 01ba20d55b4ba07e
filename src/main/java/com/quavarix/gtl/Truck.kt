/*
 * Holds one truck trip: vehicle, driver, date, route and load count.
 */
package com.quavarix.gtl

class Truck (var truckId: Int, var truckNo: String, var driverName: String,
             var transDate: String, var fromLoc: String, var toLoc: String, var noLoads: Int)

/*
 * Holds one grade's id, name and price per kilogram.
 */
package com.quavarix.gtl

class Grade(var gradeId:Int, var gradeName:String, var pricePerKg:Double)

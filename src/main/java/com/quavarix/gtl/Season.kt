/*
 * Holds a season's numeric id and its display name.
 */
package com.quavarix.gtl

class Season (var seasonId: Int, var seasonName: String)

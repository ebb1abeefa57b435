package com.calmeza.esurveyplan

// A structured, in-memory DLSD document: an ordered map of named tables, each a
// list of rows (column-name -> text value).
class DlsdDocument {
    val tables = LinkedHashMap<String, MutableList<LinkedHashMap<String,String>>>()
    fun table(name: String) = tables.getOrPut(name) { mutableListOf() }
}

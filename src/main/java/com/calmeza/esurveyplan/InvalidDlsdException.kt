/*
 * Exception type that carries only a message and adds no fields.
 */
package com.calmeza.esurveyplan

class InvalidDlsdException(message: String) : Exception(message)

/*
 * Defines an Exception subclass whose only data is a message string.
 */
package com.example.gotcha_k3.service

class BackupException(message: String) : Exception(message)

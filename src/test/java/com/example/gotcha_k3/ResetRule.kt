package com.example.gotcha_k3

import org.junit.rules.ExternalResource

/** Starts each test from a fresh install: see resetApp(). */
class ResetRule : ExternalResource() {
    override fun before() = resetApp()
}

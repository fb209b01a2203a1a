package com.example.fire.best

// OneSignal app ID
val oneSignalKey = ""

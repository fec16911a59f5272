package com.calsavel.vaultexplorer.camera

/** Which elementary stream a routed sample belongs to. */
enum class SampleTrack { VIDEO, AUDIO }

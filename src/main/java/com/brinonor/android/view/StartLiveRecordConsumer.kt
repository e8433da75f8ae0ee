package com.brinonor.android.view

/**
 * StartRecordConsumer stores the ids that StartLiveAcquireConsumer's start-record call returns.
 */
typealias StartLiveAction = StartLiveAcquireConsumer
typealias StartLiveRecordConsumer = StartRecordConsumer

/*
 * Started service that stops itself at once and asks not to be restarted; binding returns no
 * binder.
 */
package com.selvarel.traid.customers

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TradeAlertService:Service(){override fun onStartCommand(intent:Intent?,flags:Int,startId:Int)=START_NOT_STICKY.also{stopSelf()};override fun onBind(intent:Intent?)=null}

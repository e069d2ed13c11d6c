/*
 * Posts stock alerts to one of five high-importance channels, each with the app sound and no
 * vibration, and sends unknown kinds to the system channel. migrate runs once, guarded by a stored
 * flag, cancelling shown notifications and deleting the customer- and cloud_auth_v1 channels
 * before registering the new ones. emit registers the channels, checks permission and enablement,
 * skips ids already in a stored seen set, and posts a notification that opens InvestmentActivity.
 */
package com.selvarel.traid.customers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object StockNotifications{
 private val names=mapOf("order" to "تنبيهات أوامر الأسهم","price" to "تنبيهات أسعار الأسهم","risk" to "تنبيهات المخاطرة","screen" to "تحديثات الفحص الشرعي","system" to "حالة التطبيق والاختبارات")
 /**
  * For example, "price" gives selvarel-stocks-price-v2, while "alerts" is not a key and gives
  * selvarel-stocks-system-v2.
  */
 fun channel(kind:String)="selvarel-stocks-${if(kind in names)kind else "system"}-v2"
 fun register(c:Context){val m=c.getSystemService(NotificationManager::class.java);names.forEach{(k,n)->m.createNotificationChannel(NotificationChannel(channel(k),n,NotificationManager.IMPORTANCE_HIGH).apply{description="معلومات من مساحة الأسهم، وليست توصية بالشراء";enableVibration(false);setSound(NotificationSound.uri(c),AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())})}}
 fun migrate(c:Context){
  val p=c.getSharedPreferences("stocks-migration",Context.MODE_PRIVATE); if(p.getBoolean("v1",false))return
  val m=c.getSystemService(NotificationManager::class.java); m.cancelAll(); m.notificationChannels.filter{it.id.startsWith("customer-") || it.id=="cloud_auth_v1"}.forEach{m.deleteNotificationChannel(it.id)}
  p.edit().putBoolean("v1",true).apply(); register(c)
 }
 /**
  * Before Android 13 posting needs no runtime permission, so only newer versions check
  * POST_NOTIFICATIONS.
  */
 fun permitted(c:Context)=Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==android.content.pm.PackageManager.PERMISSION_GRANTED
 fun emit(c:Context,id:String,kind:String,title:String,body:String):Boolean{
  register(c); if(!permitted(c)||!NotificationManagerCompat.from(c).areNotificationsEnabled())return false
  // The set from getStringSet is copied because it must not be changed in place.
  val p=c.getSharedPreferences("stocks-notifications",Context.MODE_PRIVATE);val s=p.getStringSet("seen",emptySet())!!.toMutableSet();if(id in s)return false
  // Using the id's hash as both request code and notify id lets a repeated id replace its earlier
  // intent and notification.
  val i=Intent(c,InvestmentActivity::class.java);val pi=PendingIntent.getActivity(c,id.hashCode(),i,PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  NotificationManagerCompat.from(c).notify(id,id.hashCode(),NotificationCompat.Builder(c,channel(kind)).setSmallIcon(R.drawable.notification_mark).setContentTitle(title.take(100)).setContentText(body.take(500)).setStyle(NotificationCompat.BigTextStyle().bigText(body.take(500))).setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
  // Android lists the notification only once it has posted it, after notify returns, so the id is
  // marked seen unless its channel is turned off and it cannot show.
  val posted=c.getSystemService(NotificationManager::class.java).getNotificationChannel(channel(kind))?.importance!=NotificationManager.IMPORTANCE_NONE
  // Stores at most 300 ids so the seen set cannot grow without limit.
  if(posted){s+=id;p.edit().putStringSet("seen",s.toList().takeLast(300).toSet()).apply();return true}
  return false
 }
}

/*
 * Decides whether a link stays on the app's own stock pages or may leave for a small fixed set of
 * outside HTTPS hosts.
 */
package com.selvarel.traid.customers

import android.net.Uri

object StockNavigation{
 fun internal(uri:Uri,origin:String):Boolean{val base=Uri.parse(origin);return uri.scheme=="https"&&uri.host==base.host&&(uri.port==-1||uri.port==443)&&uri.userInfo==null&&uri.path?.startsWith("/stocks/")==true}
 fun external(uri:Uri):Boolean{val h=uri.host;return uri.scheme=="https"&&uri.userInfo==null&&(uri.port==-1||uri.port==443)&&h in setOf("wa.me","www.tradingview.com","tradingview.com","app.alpaca.markets","broker-app.alpaca.markets","docs.alpaca.markets")}
}

/*
 * Builds a bilingual space-weather dashboard from an optional hourly reading plus chart series,
 * showing animated solar and aurora artwork and panels of numeric metrics. ReferenceDashboard
 * resolves each value by preferring the Hourly field and falling back to the last chart point. It
 * then reduces the X-ray class and Kp to levels 0 to 3 with xrayLevel and kpLevel, which pick one
 * of three images in AnimatedArtwork. Metric and Panel supply the shared text layout and card
 * styling, and any missing value is shown as a dash.
 */
package ir.quarano.app.ui

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quarano.app.R
import ir.quarano.app.data.Charts
import ir.quarano.app.data.Fa
import ir.quarano.app.data.Hourly
import ir.quarano.app.data.Status
import ir.quarano.app.data.tr

/**
 * Background of the artwork placeholder shown when a level is outside 1..3.
 */
private val ink = Color(0xFF06152E)
/**
 * Outline colour shared by every Panel card.
 */
private val border = Color(0xFF3976B9)

/**
 * Picks one of three sun or aurora frames by level and animates a slow breathing zoom and flicker
 * on it. Both float animations share one infinite transition and reverse at each end. The zoom
 * runs 0.985 to 1.055 over 4200 ms for sun and 6800 ms for aurora. The alpha runs 0.86 to 1 over
 * 2600 ms, so the two cycles drift out of step.
 */
@Composable private fun AnimatedArtwork(level:Int, sun:Boolean, modifier:Modifier=Modifier){
    val images=if(sun) listOf(R.drawable.sw_sun_1,R.drawable.sw_sun_2,R.drawable.sw_sun_3) else listOf(R.drawable.sw_aurora_1,R.drawable.sw_aurora_2,R.drawable.sw_aurora_3)
    val t=rememberInfiniteTransition(if(sun) "sun-image" else "aurora-image")
    val scale by t.animateFloat(0.985f,1.055f, infiniteRepeatable(tween(if(sun) 4200 else 6800,easing=EaseInOutSine), RepeatMode.Reverse),"scale")
    val light by t.animateFloat(0.86f,1f, infiniteRepeatable(tween(2600,easing=EaseInOutSine), RepeatMode.Reverse),"light")
    Box(modifier.clip(RoundedCornerShape(14.dp))){
        // Level 2 maps to images[1]; level 0 or any other value outside 1..3 falls to the
        // placeholder instead of indexing past the list.
        if(level in 1..3) Image(painterResource(images[level-1]),null,Modifier.fillMaxSize().scale(scale).alpha(light),contentScale=ContentScale.Crop)
        else Box(Modifier.fillMaxSize().background(ink),Alignment.Center){Text(tr("در انتظار داده","Waiting for data"),color=C.muted)}
    }
}

// Levels: 0 = no data, 1 = low, 2 = moderate, 3 = high
private fun kpLevel(v:Double?)= if(v==null) 0 else if(v>=5) 3 else if(v>=3) 2 else 1
/**
 * Only the first character of the class counts, case-insensitively, so "m2.1" gives 'M' and level
 * 3. A null or empty string, or an unknown letter, gives 0.
 */
private fun xrayLevel(v:String?)= when(v?.firstOrNull()?.uppercaseChar()){ 'X','M'->3; 'C'->2; 'A','B'->1; else->0 }

/**
 * unit is appended with no separator, so callers pass a leading space such as " km/s".
 */
@Composable private fun Metric(label:String,value:String,color:Color,modifier:Modifier=Modifier,unit:String=""){
    Column(modifier,verticalArrangement=Arrangement.Center,horizontalAlignment=Alignment.CenterHorizontally){
        Text(label,color=Color.White,fontSize=12.sp,maxLines=1)
        Spacer(Modifier.height(4.dp))
        Text("$value$unit",color=color,fontSize=20.sp,fontWeight=FontWeight.Bold,maxLines=1)
    }
}

/**
 * The clip comes before the gradient so the fill follows the 18 dp corners. The padding comes last
 * so content sits inside the 1 dp border.
 */
@Composable private fun Panel(modifier:Modifier=Modifier,content:@Composable ColumnScope.()->Unit){
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.verticalGradient(listOf(Color(0xFF0B2851),Color(0xFF031127)))).border(1.dp,border,RoundedCornerShape(18.dp)).padding(12.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start,content=content)
}

/**
 * A null h is allowed; every value then comes from charts or shows as a dash.
 */
@Composable fun ReferenceDashboard(h:Hourly?,charts:Charts){
    // sun is the X-ray level and earth the Kp level; they drive the header image, the aurora image
    // and the Kp wording below.
    val kp = h?.kp ?: charts.last("kp"); val xr = Status.xrayClassOf(h,charts); val sun=xrayLevel(xr); val earth=kpLevel(kp)
    // Density and temperature have no Hourly source and always come from the chart series.
    val wind=h?.windSpeed ?: charts.last("wind"); val density=charts.last("dens"); val temp=charts.last("temp")
    Column(verticalArrangement=Arrangement.spacedBy(9.dp),horizontalAlignment=Alignment.Start){
        // The first argument here is the level and true selects the sun frames. The gradient
        // darkens towards the end edge so the right-aligned caption stays readable over the image.
        Box(Modifier.fillMaxWidth().height(152.dp).clip(RoundedCornerShape(16.dp))){ AnimatedArtwork(sun,true,Modifier.fillMaxSize()); Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color.Transparent,Color(0xD9000A21))))); Column(Modifier.align(Alignment.CenterEnd).padding(14.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.End){ Text(tr("مرکز رصد فعالیت‌های خورشیدی","Solar Activity Observation Center"),color=Color.White,fontSize=15.sp,fontWeight=FontWeight.Bold); Text("heliowatch.example",color=C.sun,fontSize=14.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(8.dp)); Text("X-ray: ${xr ?: "—"}",color=Color.White,fontSize=12.sp) } }
        // F10.7 tries h.f107, then the "sfu" series, then a dash. The four metrics each take
        // weight 1, so they get equal widths.
        Panel { Text(tr("☀  وضعیت فعلی فعالیت خورشیدی","☀  Current Solar Activity"),color=Color.White,fontSize=15.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(8.dp)); val f=h?.f107?.let{ Fa.num(it,0)} ?: charts.last("sfu")?.let{Fa.num(it,0)} ?: "—"; val kpT=kp?.let{Fa.num(it,1)} ?: "—"; val bz=h?.bz ?: charts.last("bz"); val bt=h?.bt ?: charts.last("bt"); Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){ Metric("F10.7",f,Color(0xFF0ED5FF),Modifier.weight(1f)); Metric("Kp",kpT,Color(0xFF4BE34D),Modifier.weight(1f)); Metric("Bz (nT)",bz?.let{Fa.num(it,1)} ?: "—",Color(0xFF20CFFF),Modifier.weight(1f)); Metric("Bt (nT)",bt?.let{Fa.num(it,1)} ?: "—",Color(0xFFDD51FF),Modifier.weight(1f)) } }
        // Only speed carries a unit; density and temperature are shown as bare numbers.
        Panel { Text(tr("≋  باد خورشیدی (نزدیک زمین)","≋  Solar wind (near Earth)"),color=C.sky,fontSize=15.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(7.dp)); Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){ Metric(tr("سرعت","Speed"),wind?.let{Fa.num(it,0)} ?: "—",Color(0xFFFF5555),Modifier.weight(1f),unit=" km/s"); Metric(tr("چگالی","Density"),density?.let{Fa.num(it,1)} ?: "—",C.sky,Modifier.weight(1f)); Metric(tr("دما","Temp"),temp?.let{Fa.num(it,0)} ?: "—",C.sun,Modifier.weight(1f)) } }
        // Kp level 1, 2 or 3 reads Quiet, Active or Storm, and level 0 reads a dash. Only level 3
        // switches the colour to C.storm.
        Panel { Text(tr("🧲  وضعیت ژئومغناطیسی","🧲  Geomagnetic conditions"),color=Color.White,fontSize=15.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(7.dp)); Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){ val dst=h?.dst ?: charts.last("dst"); Metric("Dst",dst?.let{Fa.num(it,0)} ?: "—",C.ok,Modifier.weight(1f),unit=" nT"); Column(Modifier.weight(1f),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.CenterHorizontally){ Text(tr("زمین · Kp","Earth · Kp"),color=C.muted,fontSize=12.sp); Text(when(earth){1->tr("آرام","Quiet");2->tr("فعال","Active");3->tr("طوفانی","Storm");else->"—"},color=if(earth==3) C.storm else C.ok,fontSize=18.sp,fontWeight=FontWeight.Bold) } } }
        // Unlike the header, this image uses the Kp level, so a Kp of 5 or more shows the third
        // aurora frame.
        Box(Modifier.fillMaxWidth().height(112.dp)){ AnimatedArtwork(earth,false,Modifier.fillMaxSize()); Text(tr("شفق قطبی · Kp ${kp?.let{Fa.num(it,1)} ?: "—"}","Aurora · Kp ${kp?.let{Fa.num(it,1)} ?: "—"}"),Modifier.align(Alignment.BottomEnd).background(Color(0x99000A21)).padding(6.dp),Color.White,fontSize=13.sp,fontWeight=FontWeight.Bold) }
        // Fixed disclaimer under the aurora image; it does not depend on any data.
        Text(tr("تصاویر نمایش تقریبی شرایط هستند؛ شدت واقعی شفق به موقعیت و شرایط محلی بستگی دارد.","Illustrations are indicative; local aurora visibility varies."),Modifier.fillMaxWidth(),textAlign=TextAlign.Center,color=C.muted,fontSize=10.sp)
    }
}

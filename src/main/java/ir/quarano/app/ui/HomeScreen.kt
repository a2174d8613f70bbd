/*
 * Builds the home dashboard in Jetpack Compose. HomeScreen collects the view model's state and
 * hands its hourly readings, chart data, alerts and errors to a scrolling list of cards. Most
 * cards are stateless and redraw from the arguments they get, choosing Persian or English text
 * through tr. Card and SectionTitle give the shared framing. AlertTicker keeps its own expanded
 * flag, and TopBar swaps between a spinner and a refresh button and reports long presses to its
 * caller.
 */
package ir.quarano.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ir.quarano.app.HomeViewModel
import ir.quarano.app.data.Alert
import ir.quarano.app.data.Charts
import ir.quarano.app.data.Fa
import ir.quarano.app.data.Hourly
import ir.quarano.app.data.L
import ir.quarano.app.data.Status
import ir.quarano.app.data.tr

@Composable
fun HomeScreen(vm: HomeViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state value recomposes this function.
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // h, c and the language are the keys for the remember below. The status is recomputed only when
    // the hourly or charts reference or the language changes, not when other fields such as alerts
    // change.
    val h = state.hourly
    val c = state.charts
    // Compute status once and reuse
    val st = remember(h, c, L.en) { Status.compute(state.hourly, state.charts) }
    Column(Modifier.fillMaxSize()) {
        // The ticker sits above the LazyColumn rather than inside it, so it stays pinned at the
        // top while the cards scroll.
        AlertTicker(state.alerts)
        // Each item is its own lazy slot and is composed only when it scrolls near the viewport.
        LazyColumn(contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { DashboardHero(state.hourly, state.charts) }
            item { ReportCard(state.hourly, state.charts) }
            item { StatTiles(state.hourly, state.charts) }
            item { LiveSpaceScene(state.hourly, state.charts) }
            item { ReferenceDashboard(state.hourly, state.charts) }
            item { Scenes(st) }
            item { ChartsCard(state.charts) }
            item { StormCharts(state.charts) }
            item { AlertsCard(state.alerts) }
            item { SunImages() }
            item { EnlilPlayer() }
            item { TeamSection() }
            // The error card is added only when errors exist. The messages are joined with " / "
            // and cut to 220 characters: three 100-character messages make 306 characters, of
            // which the first 220 are shown.
            if (state.errors.isNotEmpty()) item {
                Card { Text(tr("برخی داده‌ها موقتاً در دسترس نیستند", "Some data is temporarily unavailable"), color = C.sun, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp)); Text(state.errors.joinToString(" / ").take(220), color = C.muted, fontSize = 11.sp) }
            }
            // The lambda captures ctx from above, so the tap opens the link through openUrl with
            // the screen's context.
            item { CreditsCard { openUrl(ctx, Data.GITHUB_URL) } }
        }
    }
}

@Composable
fun TopBar(loading: Boolean, onRefresh: () -> Unit, onLongPress: () -> Unit) {
    // A long press anywhere on the bar calls onLongPress. The background comes before the padding,
    // so the colour also fills the padded area.
    Row(Modifier.fillMaxWidth().background(C.deep)
        .pointerInput(Unit) { detectTapGestures(onLongPress = { onLongPress() }) }
        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clip, then background, then border, so the icon tile's fill and outline share the same
        // 12dp rounded shape.
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(C.panel).border(1.dp, C.line, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Text("☀", color = C.sun, fontSize = 23.sp)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the free width, which pushes the spinner or refresh button to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text("SkyWatch.example", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(tr("مرکز رصد فعالیت‌های خورشیدی", "Solar Activity Observation Center"), color = C.muted, fontSize = 10.sp)
        }
        // While loading, the refresh button is replaced rather than disabled, so a refresh cannot
        // be started until loading ends.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = C.sun, strokeWidth = 2.dp)
        else TextButton(onClick = onRefresh) { refreshLabel() }
    }
}


@Composable
fun DashboardHero(h: Hourly?, c: Charts) {
    // The live badge depends only on hourly data; chart data alone still shows the no-data badge.
    val available = h != null
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr("☀  پایش زنده خورشید", "☀  Solar monitoring"), color = C.sun, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(tr("وضعیت فعلی هواشناسی فضایی", "Current space weather conditions"), color = C.muted, fontSize = 12.sp)
            }
            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(if (available) C.ok.copy(alpha=.14f) else C.line.copy(alpha=.3f)).padding(horizontal = 12.dp, vertical = 7.dp)) {
                Text(tr(if (available) "● آنلاین" else "● بدون داده", if (available) "● Live" else "● No data"),
                    color = if (available) C.ok else C.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The same Status.report text appears in ReportCard, built from the same two inputs.
        Text(Status.report(h, c), color = C.text, fontSize = 14.sp, lineHeight = 24.sp)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
        Spacer(Modifier.height(10.dp))
        // With no hourly data, the timestamp shows an em dash instead of a date.
        Text(
            tr("آخرین بروزرسانی: ", "Last updated: ") + (h?.let { Fa.updated(it.datetime) } ?: "—"),
            color = C.muted, fontSize = 11.sp
        )
    }
}

// ───────────────────────── Alert ticker (scrolling marquee) ─────────────────────────

@Composable
private fun AlertTicker(alerts: List<Alert>) {
    // The flag is plain remember, so it lives only while the ticker stays in composition. A tap
    // anywhere in the column, including on the expanded list, toggles it.
    var open by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .background(C.panel)
            .clickable { open = !open }
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(tr("اخطارها:", "Alerts:"), modifier = Modifier.padding(horizontal = 10.dp), color = C.sun, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (alerts.isEmpty()) {
                Text(tr("اخطاری ثبت نشده است", "No alerts recorded"), color = C.muted, fontSize = 13.sp)
            } else {
                // weight(1f) gives the marquee the width left after the label. With Int.MAX_VALUE
                // iterations it keeps scrolling, and it moves only when the alerts are wider than
                // that space.
                Row(
                    Modifier.weight(1f).basicMarquee(
                        iterations = Int.MAX_VALUE,
                        velocity = 45.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A separator goes before every alert except the first, so three alerts get
                    // two separators.
                    alerts.forEachIndexed { i, a ->
                        if (i > 0) Text("   |   ", color = C.muted, fontSize = 13.sp)
                        // With softWrap off and one line, each alert stays as wide as its text,
                        // which makes the row overflow and scroll. TextDirection.Content takes the
                        // direction from the text itself, so an English alert reads left to right
                        // inside the Persian layout.
                        Text(
                            a.shown, color = C.text, fontSize = 13.sp,
                            softWrap = false, maxLines = 1,
                            style = TextStyle(textDirection = TextDirection.Content)
                        )
                        // When Fa.ago returns null, the parenthesised age is left out instead of
                        // showing an empty pair.
                        val ago = Fa.ago(a.date)
                        if (ago != null) {
                            Text(" ($ago)", color = C.muted, fontSize = 12.sp, softWrap = false, maxLines = 1)
                        }
                    }
                }
            }
        }
        // Tap to expand the full list of alerts
        if (open) {
            // The expanded list shows every alert with wrapping allowed; with no alerts it adds
            // nothing below the row.
            alerts.forEach { a -> AlertRow(a, Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
    }
}

/** One alert with its age, wrapping allowed: the ticker's open list and AlertsCard. */
@Composable
private fun AlertRow(a: Alert, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text(
            a.shown, color = C.text, fontSize = 13.sp,
            style = TextStyle(textDirection = TextDirection.Content)
        )
        // Same null rule as the ticker, but here the age is shown without parentheses on its own
        // line.
        val ago = Fa.ago(a.date)
        if (ago != null) Text(ago, color = C.muted, fontSize = 11.sp)
    }
}

@Composable
fun AlertsCard(alerts: List<Alert>) = Card {
    SectionTitle(tr("اخطارها", "Alerts"))
    // On an empty list the message is shown and the loop below draws nothing; otherwise only the
    // loop runs.
    if (alerts.isEmpty()) Text(tr("اخطاری ثبت نشده است", "No alerts recorded"), color = C.muted, fontSize = 13.sp)
    alerts.forEach { a -> AlertRow(a, Modifier.padding(vertical = 4.dp)) }
}

@Composable
fun CreditsCard(onClick: () -> Unit) = Card(Modifier.clickable(onClick = onClick)) {
    Text(tr("کد متن‌باز برنامه", "The app's open source code"), color = C.muted, fontSize = 12.sp)
    Text(Fa.ltr(Data.GITHUB_URL), color = C.sun, fontSize = 13.sp)
}

/**
 * The link is held in one constant so that the displayed text and the opened address stay the
 * same.
 */
object Data {
    const val GITHUB_URL = "https://code.example/project"
}

/** Opens a link in whatever app handles it; a tap with no such app does nothing. */
fun openUrl(ctx: Context, url: String) = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

/**
 * Used by TopBar for its refresh button; the arrow is prefixed to the translated word.
 */
@Composable
fun refreshLabel() = Text("↻ " + tr("بروزرسانی", "Refresh"))

@Composable
fun Card(
    modifier: Modifier = Modifier,
    title: String? = null,
    color: Color = C.sun,
    glass: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners. The border uses the
    // same 20dp shape. Padding comes last so content is inset inside the border. A glass card is a
    // translucent panel; a title is drawn bold in its colour above the content.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(if (glass) C.panel.copy(alpha = .55f) else C.panel)
        .border(1.dp, C.line, RoundedCornerShape(20.dp)).padding(14.dp)) {
        // The title is optional; without it, content starts right at the top padding.
        if (title != null) {
            Text(title, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
        }
        content()
    }
}

@Composable
fun SectionTitle(t: String, sub: String? = null) {
    Text(t, color = C.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    if (sub != null) Text(sub, color = C.muted, fontSize = 12.sp)
    // The trailing spacer is added whether or not a subtitle is given, so every section title has
    // the same gap below it.
    Spacer(Modifier.height(10.dp))
}

@Composable
fun ReportCard(h: Hourly?, c: Charts) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("گزارش کوتاه", "Short report"), modifier = Modifier.weight(1f), color = C.sun, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The timestamp appears only when hourly data exists; otherwise the title keeps the
            // whole row.
            if (h != null) Text(tr("آخرین بروزرسانی: ", "Last update: ") + Fa.updated(h.datetime), color = C.muted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(Status.report(h, c), color = C.text, fontSize = 15.sp, lineHeight = 26.sp)
        // The spacer sits inside let, so when notes is null neither the spacer nor the text is
        // added.
        h?.notes?.let { Spacer(Modifier.height(6.dp)); Text(it, color = C.muted, fontSize = 11.sp) }
    }
}

@Composable
fun StatTiles(h: Hourly?, c: Charts) {
    // Each tile is a label, a value and a unit. A missing reading stays null here and shows as an
    // em dash below. Bz and Bt pass 1 as Fa.num's second argument and Dst passes 0, while the
    // X-ray value comes from Status using both inputs.
    val tiles = listOf(
        Triple(tr("باد خورشیدی", "Solar wind"), h?.windSpeed?.let { Fa.num(it) }, "km/s"),
        Triple(tr("شاخص Kp", "Kp index"), h?.kp?.let { Fa.num(it) }, ""),
        Triple("F10.7", h?.f107?.let { Fa.num(it) }, "sfu"),
        Triple(tr("اشعه ایکس", "X-ray"), Status.xrayClassOf(h, c), ""),
        Triple("Bz", h?.bz?.let { Fa.num(it, 1) }, "nT"),
        Triple("Bt", h?.bt?.let { Fa.num(it, 1) }, "nT"),
        Triple("Dst", h?.dst?.let { Fa.num(it, 0) }, "nT"),
        Triple(tr("لکه‌های خورشیدی", "Sunspots"), h?.sunspot?.let { Fa.num(it) }, ""),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) pairs the tiles into rows, so eight tiles make four rows. With an odd count,
        // the last tile would be alone and, through weight(1f), take the whole row.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // A fixed 94dp height keeps tiles in a row the same size even when one value is
                // missing or shorter.
                row.forEach { (label, value, unit) ->
                    Column(Modifier.weight(1f).height(94.dp)
                        .clip(RoundedCornerShape(16.dp)).background(C.deep)
                        .border(1.dp, C.line, RoundedCornerShape(16.dp)).padding(horizontal = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Text(label, color = C.muted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Text(value ?: "—", color = C.text, fontSize = 23.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        // An empty unit becomes a single space, so the third line keeps its height
                        // and values line up across tiles with and without units.
                        Text(unit.ifEmpty { " " }, color = C.muted, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

// ───────────────────────── About the team ─────────────────────────

val TEAM: List<Member>
    get() = listOf(
        Member(tr("رضا توکلی", "Reza Tavakoli"), tr("گزارشگر · منجم آماتور", "Reporter · amateur astronomer"), "http://skywatch.example/img/member-1.webp"),
        Member(tr("نیما جعفری", "Nima Jafari"), tr("طراح وب و توسعه‌دهنده", "Web designer & developer"), "http://skywatch.example/img/member-2.webp"),
        Member(tr("امید رحیمی", "Omid Rahimi"), tr("برنامه‌نویس هوش مصنوعی", "AI Programmer"), "http://skywatch.example/img/member-3.webp"),
        Member(tr("کیان مرادی", "Kian Moradi"), tr("پژوهشگر", "Researcher"), "http://skywatch.example/img/member-4.webp"),
    )

@Composable
fun TeamSection() = Card {
    SectionTitle(tr("درباره تیم ما", "About our team"), tr("گروه نمونه پژوهش‌های فضایی", "Example Space Research Group"))
    Text(
        tr(
            "مؤسسه «گروه نمونه پژوهش‌های فضایی» یک مجموعه آزاد پژوهشی‌_آموزشی و بینافنی در زمینه پژوهش فضایی و پایش فضایی است که در سال ۱۴۰۲ تأسیس شد. چشم‌انداز علمی فعالیت‌های این مجموعه نقش‌آفرینی در دانش کشور و منطقه و تولید علم فضایی بومی است و پروژه‌های خرد، کلان و میان‌مدت متعددی در دستور کار دارد.",
            "The \"Example Space Research Group\" is a free, interdisciplinary research, educational and monitoring collective on space weather that was founded in 2023. The scientific vision of this collective is to play a role in the country's and region's knowledge and to produce indigenous space science, with multiple ongoing projects of all sizes."
        ),
        color = C.muted, fontSize = 12.sp, lineHeight = 22.sp
    )
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // TEAM is a getter, so each access rebuilds the list and calls tr for the current
        // language. The first three members share this row equally.
        TEAM.take(3).forEach { m -> Member(m, Modifier.weight(1f)) }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Spacer(Modifier.weight(0.5f))
        // Indexing requires TEAM to hold at least four entries. The equal half-weight spacers
        // centre the fourth member in its row.
        Member(TEAM[3], Modifier.weight(1f))
        Spacer(Modifier.weight(0.5f))
    }
}

@Composable
fun Member(m: Member, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Coil loads the photo from its URL. Crop fills the 72dp square, the clip makes it a
        // circle, and the deep background shows until the image arrives.
        AsyncImage(
            model = m.photo, contentDescription = m.name, contentScale = ContentScale.Crop,
            modifier = Modifier.size(72.dp).clip(CircleShape).background(C.deep),
        )
        Spacer(Modifier.height(6.dp))
        Text(m.name, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(m.role, color = C.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

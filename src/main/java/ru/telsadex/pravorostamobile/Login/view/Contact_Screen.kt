/*
 * Draws a scrollable contact screen: a short note telling the user to call the dispatch service,
 * which is available around the clock, followed by a rounded card listing a city, a phone number,
 * a website, a privacy policy link and a street address. Tapping the phone, website or policy row
 * hands an Intent to the Android Context held by globalViewModel.globalClass, which launches the
 * dialer or a browser. The screen holds no state of its own besides its scroll position, so it
 * renders the same content on every recomposition.
 */
package ru.telsadex.pravorostamobile.Login.view

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * Only globalViewModel is read, to get a Context for launching intents; every label, number and
 * link is a literal in this body.
 */
@Composable
fun Contact_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    // Modifier order matters: clip comes before background so the surface colour takes the rounded
    // corners, and verticalScroll comes before the paddings, so the two bottom paddings (20 + 76 =
    // 96 dp) sit inside the scrolled content as empty space below the card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 20.dp)
            .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two string pieces are concatenated, and the second piece begins with a space so the
        // words stay separated.
        Text(
            text = "По любым возникающим вопросам звоните в диспетчерскую службу круглосуточно," +
                    " 7 дней в неделю.",
            modifier = Modifier
                .padding(top = 20.dp)
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            textAlign = TextAlign.Start
        )
        // The first padding (top 40, horizontal 20) is applied before clip and background, so it
        // insets the card from the screen edges. The paddings after background (top 10, start 20,
        // bottom 10) are inner spacing, and there is no end padding, so rows stretch to the card's
        // right edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp)
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(top = 10.dp)
                .padding(start = 20.dp)
                .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is wrapped in a Column so it uses the same 5/10 dp vertical spacing as
            // the rows below it.
            Column(
                modifier = Modifier
                    .padding(top = 5.dp, bottom = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Магнитогорск:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 30.sp
                )
            }
            // The divider is drawn in the surface colour, the same colour as the screen behind the
            // card, so it looks like a 1 dp gap in the card. The zero paddings add no offset.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            // The whole row is the tap target, not only the underlined number, because clickable
            // is placed on the row's Column.
            Column(
                modifier = Modifier
                    .padding(top = 5.dp, bottom = 10.dp)
                    .fillMaxWidth()
                    .clickable {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:+70000000000")
                        globalViewModel.globalClass.context.startActivity(intent)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Телефон:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // The primary colour and underline mark this text as tappable, and the other link
                // rows use the same styling.
                Text(text = "+70000000000",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                modifier = Modifier
                    .padding(top = 5.dp, bottom = 10.dp)
                    .fillMaxWidth()
                    .clickable {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"))
                        globalViewModel.globalClass.context.startActivity(intent)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Сайт:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp)
                Text(text = "www.company.example",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                modifier = Modifier
                    .padding(top = 5.dp, bottom = 10.dp)
                    .fillMaxWidth()
                    .clickable {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://company.example/?page=license_sos")
                        )
                        globalViewModel.globalClass.context.startActivity(intent)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Политика конфиденциальности:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                Text(text = "www.company.example/?page=license_sos",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            // The address row has no clickable modifier and uses bottom padding of 5 rather than
            // 10 dp, because the card's own 10 dp bottom padding follows it.
            Column(
                modifier = Modifier
                    .padding(top = 5.dp, bottom = 5.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Адрес:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // The address uses onBackground rather than primary and is not underlined, because
                // this row is plain text rather than a link.
                Text(text = "ул. Примерная 10",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp
                )
            }
        }
    }
}

/*
 * Renders one notification as a rounded, clickable card with an unread dot, a bold title, a
 * divider, preview text and a right-aligned date. The card's background and text colours are
 * chosen by matching the notification's numeric type id against the ordinals of
 * mobile_notifications_type entries. Any other id gets a fallback style. The four branches share
 * the same layout and differ only in colours. Whichever card is drawn calls onClick, and the
 * function keeps no state of its own.
 */
package ru.telsadex.pravorostamobile.Notification.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.Notification.model.json.NotificationJSON
import ru.telsadex.pravorostamobile.Notification.model.mobile_notifications_type

/**
 * Draws the card for a single NotificationJSON and forwards taps to onClick. It reads only the
 * type id, isNew, title, anons and date from the notification.
 */
@Composable
fun NotificationAnons(notification : NotificationJSON, onClick: () -> Unit) {
    // The id is compared with enum ordinals, so the mapping follows the declaration order of
    // mobile_notifications_type. Reordering its entries would restyle cards: an id of 0 always
    // matches whichever entry is declared first.
    if (notification.mobile_notifications_type_id == mobile_notifications_type.akcii.ordinal) {
        // Modifier order matters here. clip comes before background so the fill takes the 10dp
        // rounded shape. clickable comes after the 20dp padding, so only the area inside the
        // padding reacts to taps and shows the ripple.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .padding(20.dp)
                .clickable { onClick() }
        ) {
            // Top alignment keeps the dot level with the first line when a long title wraps.
            Row (
                verticalAlignment = Alignment.Top
            ) {
                // The dot marks unread notifications. When isNew is false no icon is drawn and the
                // title starts at the card's left content edge.
                if (notification.isNew) {
                    // The 18dp size includes the 5dp end padding, leaving 13dp of width for the
                    // dot plus a gap before the title. offset moves the drawing 3dp down without
                    // changing layout. The tint is onPrimary because this card's background is
                    // primary, where a primary tint would not show. A null contentDescription
                    // keeps the dot out of accessibility reading.
                    Icon(
                        painter = painterResource(R.drawable.baseline_fiber_manual_record_24),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(end = 5.dp)
                            .offset(y=3.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                Text(
                    text = notification.title,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            // A 1dp, full-width tertiary line separates the title row from the preview text; it is
            // identical in every branch.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            // anons is the preview text shown under the divider.
            Text(
                text = notification.anons,
                color = MaterialTheme.colorScheme.onPrimary
            )
            // A full-width column with End alignment pushes the date to the right edge of the
            // card.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = notification.date,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
    else if (notification.mobile_notifications_type_id == mobile_notifications_type.notification.ordinal) {
        // Same card as above, but the background is the purple_500 colour resource rather than a
        // colour from the MaterialTheme scheme.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.purple_500))
                .padding(20.dp)
                .clickable { onClick() }
        ) {
            Row (
                verticalAlignment = Alignment.Top
            ) {
                if (notification.isNew) {
                    // From this branch on, the dot is tinted primary, since none of the remaining
                    // backgrounds is the theme's primary colour.
                    Icon(
                        painter = painterResource(R.drawable.baseline_fiber_manual_record_24),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(end = 5.dp)
                            .offset(y=3.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    text = notification.title,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            Text(
                text = notification.anons,
                color = MaterialTheme.colorScheme.onPrimary
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = notification.date,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
    else if (notification.mobile_notifications_type_id == mobile_notifications_type.newversionapp.ordinal) {
        // Cards for newversionapp use the teal_700 colour resource as their background. The layout
        // otherwise repeats the earlier branches, so any layout change must be made in all four.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.teal_700))
                .padding(20.dp)
                .clickable { onClick() }
        ) {
            Row (
                verticalAlignment = Alignment.Top
            ) {
                if (notification.isNew) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_fiber_manual_record_24),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(end = 5.dp)
                            .offset(y=3.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    text = notification.title,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            Text(
                text = notification.anons,
                color = MaterialTheme.colorScheme.onPrimary
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = notification.date,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
    else {
        // Fallback for any id that matches none of the three ordinals, including unknown types.
        // This card uses the theme background colour.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(20.dp)
                .clickable { onClick() }
        ) {
            Row (
                verticalAlignment = Alignment.Top
            ) {
                if (notification.isNew) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_fiber_manual_record_24),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(end = 5.dp)
                            .offset(y=3.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                // Text in this branch uses onSurface instead of onPrimary, matching the plain
                // background rather than a coloured one.
                Text(
                    text = notification.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            Text(
                text = notification.anons,
                color = MaterialTheme.colorScheme.onSurface
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                // The date also uses onSurface, so all three texts in the fallback card share one
                // colour.
                Text(
                    text = notification.date,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

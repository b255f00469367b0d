/*
 * Draws a clickable card that serves as the PDF pick target and switches its colours, icon and
 * heading on isFileSelected. The card only reports taps through onClick. The caller owns the
 * selection state and passes fileName and fileSize as ready-made strings, which are shown only
 * while a file is selected.
 */
package com.melleno.pdf.splitter.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Nothing is remembered between recompositions, so the displayed state changes only when the
 * caller passes a new isFileSelected.
 */
@Composable
fun FileSelector(
    fileName: String,
    fileSize: String,
    isFileSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border and container colours both follow isFileSelected: a primary outline on a 30%
    // alpha primaryContainer fill when selected, and a gray outline on the surface colour
    // otherwise. The border uses the same 12.dp rounded shape as the card, so the outline follows
    // the card's corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(
                width = 2.dp,
                color = if (isFileSelected) MaterialTheme.colorScheme.primary else Color.Gray,
                shape = RoundedCornerShape(12.dp)
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isFileSelected) 
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            else 
                MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With a null contentDescription the icon is not announced by screen readers, so the
            // heading Text below is what conveys the state.
            Icon(
                imageVector = if (isFileSelected) Icons.Default.CheckCircle else Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = if (isFileSelected) MaterialTheme.colorScheme.primary else Color.Gray
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            Text(
                text = if (isFileSelected) "已选择文件" else "点击选择PDF文件",
                color = if (isFileSelected) MaterialTheme.colorScheme.primary else Color.Gray,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            
            // The name and size lines appear only when a file is selected. With no selection,
            // fileName and fileSize are not shown, so the caller can pass empty strings.
            if (isFileSelected) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = fileName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = fileSize,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

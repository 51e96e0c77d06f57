/*
 * Hosts the app's Compose UI in a single activity. The activity installs GotchaApp, which reads
 * the saved appearance setting to choose a light or dark GotchaTheme. Inside it runs the callback
 * NavHost of AppNavigation, which maps each route to its screen (each screen
 * draws its own top bar). The current back-stack entry's route pattern decides whether the bottom
 * bar is shown and which tab is highlighted. The bottom bar switches between the three top-level
 * tabs and saves and restores state per tab.
 */
package com.example.gotcha_k3

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.gotcha_k3.data.AppAppearance
import com.example.gotcha_k3.data.SettingsRepository
import com.example.gotcha_k3.ui.theme.AppTheme
import com.example.gotcha_k3.ui.theme.GotchaTheme
import androidx.compose.runtime.collectAsState

/**
 * Entry activity; it only enables edge-to-edge drawing and hands the whole UI to GotchaApp, so
 * theming and navigation are handled by composables rather than by activity state.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the Scaffold's inner padding applied to the
        // NavHost offsets screens from the bars.
        enableEdgeToEdge()
        setContent { GotchaApp() }
    }
}

@Composable
fun GotchaApp() {
    val context = LocalContext.current
    // remember keeps the same repository reference across recompositions instead of calling
    // getInstance on each one.
    val repository = remember { SettingsRepository.getInstance(context) }
    // SYSTEM is the value until the flow emits its first stored value, so the first frame follows
    // the device setting.
    val appearance by repository.appearance.collectAsState(AppAppearance.SYSTEM)
    // The device's current dark-mode flag; it only decides the theme when appearance is SYSTEM.
    val systemInDarkTheme = isSystemInDarkTheme()

    // Use the actual system dark-mode state when following the system.
    val isDarkTheme = when (appearance) {
        AppAppearance.SYSTEM -> systemInDarkTheme
        // DARK and LIGHT force the theme regardless of the device setting.
        AppAppearance.DARK -> true
        AppAppearance.LIGHT -> false
    }

    // The callback NavHost in AppNavigation draws the screens and the
    // bottom bar inside the chosen theme.
    GotchaTheme(darkTheme = isDarkTheme) {
        AppNavigation.getNavigationShell()()
    }
}

/**
 * A tab is highlighted only when its route equals the current route pattern exactly, so on nested
 * screens such as a space detail no tab is selected.
 */
@Composable
internal fun GotchaBottomBar(
    navController: NavHostController,
    currentRoute: String?
) {
    // Each Triple holds route, label and icon, destructured in that order below.
    val items = listOf(
        Triple(Routes.SPACES, stringResource(R.string.spaces), Icons.Filled.GridView),
        Triple(Routes.ITEMS, stringResource(R.string.items), Icons.Filled.Inventory2),
        Triple(Routes.SETTINGS, stringResource(R.string.settings), Icons.Filled.Settings),

    )

    NavigationBar(
        containerColor = AppTheme.cardBackground
    ) {
        items.forEach { (route, label, icon) ->
            val isSelected = currentRoute == route
            NavigationBarItem(
                selected = isSelected,
                onClick = {
                    if (!isSelected) {
                        navController.navigate(route) {
                            // Popping to the start destination keeps tab switches from piling up
                            // on the back stack. saveState stores the popped entries' state, and
                            // restoreState reapplies saved state for the target route.
                            // launchSingleTop avoids a second copy of a destination that is
                            // already on top.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(icon, contentDescription = label) },
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppTheme.accent,
                    selectedTextColor = AppTheme.accent,
                    indicatorColor = AppTheme.accent.copy(alpha = 0.12f),
                    unselectedIconColor = AppTheme.bodyText,
                    unselectedTextColor = AppTheme.bodyText
                )
            )
        }
    }
}

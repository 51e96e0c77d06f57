/*
 * Hosts the app's Compose UI in a single activity. The activity installs GotchaApp, which reads
 * the saved appearance setting to choose a light or dark GotchaTheme. It then builds a Scaffold
 * whose NavHost maps each Routes pattern to its screen. The current back-stack entry's route
 * pattern decides whether the top bar is shown and which bottom-bar tab is highlighted. The bottom
 * bar switches between the three top-level tabs and saves and restores state per tab.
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

    GotchaTheme(darkTheme = isDarkTheme) {
        // One controller shared by the top bar, bottom bar and NavHost, so navigation from any of
        // them acts on the same back stack.
        val navController = rememberNavController()
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // This is the destination's route pattern, not the filled-in path, e.g.
        // "spaceDetail/{spaceId}" rather than "spaceDetail/42"; it is null before the graph has a
        // destination.
        val currentRoute = navBackStackEntry?.destination?.route

        // Parameterised routes are matched by prefix: Routes.EDIT_SPACE.substringBefore("/") is
        // "editSpace", and the pattern "editSpace/{spaceId}" starts with it. CREATE_ITEM can use
        // plain equality because currentRoute holds its full pattern, query part included.
        val hideTopBar = currentRoute == Routes.SEARCH ||
                currentRoute == Routes.LOCAL_BACKUP ||
                currentRoute == Routes.CREATE_ITEM ||
                currentRoute == Routes.CREATE_SPACE ||
                currentRoute?.startsWith(Routes.EDIT_SPACE.substringBefore("/")) == true ||
                currentRoute?.startsWith(Routes.SPACE_DETAIL.substringBefore("/")) == true

        // The bottom bar is always present, even on screens that hide the top bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { if (!hideTopBar) GotchaTopBar(navController = navController) },
            bottomBar = { GotchaBottomBar(navController = navController, currentRoute = currentRoute) },
            containerColor = AppTheme.background
        ) { padding ->
            NavHost(navController = navController, startDestination = Routes.SPACES, modifier = Modifier.padding(padding)) {
                // SPACES is the start destination, so the bottom bar's findStartDestination pops
                // back to it.
                composable(Routes.SPACES) { SpacesScreen(navController = navController) }
                composable(Routes.ALL_SPACES) { AllSpacesScreen(navController = navController) }
                composable(Routes.ITEMS) { ItemsScreen(navController = navController) }
                composable(Routes.SETTINGS) { SettingsScreen(navController = navController) }
                composable(Routes.SEARCH) { SearchScreen(navController = navController) }
                composable(Routes.LOCAL_BACKUP) { LocalBackupScreen(navController = navController) }
                // Both arguments default to "", so a path from Routes.createItem with none or only
                // one of them still matches; together with orEmpty, CreateItemScreen always
                // receives non-null strings.
                composable(
                    route = Routes.CREATE_ITEM,
                    arguments = listOf(
                        navArgument("itemId") { defaultValue = ""; type = NavType.StringType },
                        navArgument("pinId") { defaultValue = ""; type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    val itemId = backStackEntry.arguments?.getString("itemId").orEmpty()
                    val pinId = backStackEntry.arguments?.getString("pinId").orEmpty()
                    CreateItemScreen(itemId = itemId, pinId = pinId, navController = navController)
                }
                // The same CreateSpaceScreen serves creation here and editing under EDIT_SPACE,
                // where a spaceId is also passed.
                composable(Routes.CREATE_SPACE) { CreateSpaceScreen(navController = navController) }
                // spaceId has no default, so this destination needs a path segment after
                // "editSpace/", as built by Routes.editSpace.
                composable(
                    route = Routes.EDIT_SPACE,
                    arguments = listOf(navArgument("spaceId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val spaceId = backStackEntry.arguments?.getString("spaceId").orEmpty()
                    CreateSpaceScreen(navController = navController, spaceId = spaceId)
                }
                composable(
                    route = Routes.SPACE_DETAIL,
                    arguments = listOf(navArgument("spaceId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val spaceId = backStackEntry.arguments?.getString("spaceId").orEmpty()
                    SpaceDetailScreen(spaceId = spaceId, navController = navController)
                }
            }
        }
    }
}

/**
 * A tab is highlighted only when its route equals the current route pattern exactly, so on nested
 * screens such as a space detail no tab is selected.
 */
@Composable
private fun GotchaBottomBar(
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

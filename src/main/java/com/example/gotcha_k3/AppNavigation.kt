/*
 * Holds two composable lambdas behind getter functions: one simply renders GotchaApp, and the
 * other builds the app's whole navigation shell. The shell creates a NavController and watches its
 * current back stack entry to learn the active route. That route decides whether the Scaffold
 * shows GotchaBottomBar. Inside the Scaffold, a NavHost starting at "spaces" maps each route
 * string to a screen and gives that screen callbacks that navigate forward or pop back. The only
 * state shared across screens here is SharedImageStore.pickedImage, which the create screens read
 * and clear when they go back.
 */
package com.example.gotcha_k3

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.gotcha_k3.ui.components.SharedImageStore
import com.example.gotcha_k3.ui.screens.CreateItemScreen
import com.example.gotcha_k3.ui.screens.CreateSpaceScreen
import com.example.gotcha_k3.ui.screens.EditSpaceScreen
import com.example.gotcha_k3.ui.screens.ItemsScreen
import com.example.gotcha_k3.ui.screens.LocalBackupScreen
import com.example.gotcha_k3.ui.screens.SearchScreen
import com.example.gotcha_k3.ui.screens.SettingsScreen
import com.example.gotcha_k3.ui.screens.SpaceDetailScreen
import com.example.gotcha_k3.ui.screens.AllSpacesScreen
import com.example.gotcha_k3.ui.screens.SpacesScreen
import com.example.gotcha_k3.ui.theme.AppTheme

object AppNavigation {

    /**
     * Wraps GotchaApp with no arguments, so the getter below hands out one fixed composable.
     */
    private val gotchaAppContent: @Composable () -> Unit = @Composable {
        GotchaApp()
    }

    private val navigationShell: @Composable () -> Unit = @Composable {
        val navController = rememberNavController()
        // Because of the by delegate, each back stack change recomposes this lambda and
        // currentRoute tracks the top entry; it can be null when there is no entry.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = navBackStackEntry?.destination?.route

        // For parameterized destinations the route is the pattern, such as
        // "spaceDetail/{spaceId}", so only these three tab routes show the bottom bar; any other
        // route, or null, leaves the bottomBar slot empty.
        val bottomBarRoutes = listOf(Routes.SPACES, Routes.ITEMS, Routes.SETTINGS)

        // Zero content insets mean innerPadding comes only from the bottom bar, so system bar
        // insets are left to each screen.
        Scaffold(
            bottomBar = {
                if (currentRoute in bottomBarRoutes) {
                    GotchaBottomBar(navController, currentRoute)
                }
            },
            containerColor = AppTheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = Routes.SPACES,
                modifier = Modifier.padding(innerPadding)
            ) {
                // Start destination; its callbacks push the detail, search, all-spaces and
                // create-space routes on top of it.
                composable(Routes.SPACES) {
                    SpacesScreen(
                        onOpenSpace = { spaceId ->
                            navController.navigate(Routes.spaceDetail(spaceId))
                        },
                        onOpenSearch = { navController.navigate(Routes.SEARCH) },
                        onOpenAllSpaces = { navController.navigate(Routes.ALL_SPACES) },
                        onCreateSpaceWithImage = { navController.navigate(Routes.CREATE_SPACE) }
                    )
                }
                // The items tab opens the create screen with both ids filled, and so without the
                // shared image.
                composable(Routes.ITEMS) {
                    ItemsScreen(
                        onOpenSearch = { navController.navigate(Routes.SEARCH) },
                        onOpenItem = { itemId, pinId ->
                            navController.navigate(Routes.createItem(itemId, pinId))
                        }
                    )
                }
                composable(Routes.SETTINGS) {
                    SettingsScreen(
                        onOpenLocalBackup = { navController.navigate(Routes.LOCAL_BACKUP) }
                    )
                }
                // Reached from the spaces tab; going back pops it instead of navigating to
                // "spaces" again.
                composable(Routes.ALL_SPACES) {
                    AllSpacesScreen(
                        onOpenSpace = { spaceId ->
                            navController.navigate(Routes.spaceDetail(spaceId))
                        },
                        onOpenSearch = { navController.navigate(Routes.SEARCH) },
                        onBack = { navController.popBackStack() }
                    )
                }
                // Matches a route such as spaceDetail/abc, which gives spaceId "abc"; if the
                // argument is missing, the lambda returns and draws nothing.
                composable(
                    Routes.SPACE_DETAIL,
                    arguments = listOf(navArgument("spaceId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val spaceId = backStackEntry.arguments?.getString("spaceId") ?: return@composable
                    SpaceDetailScreen(
                        spaceId = spaceId,
                        onBack = { navController.popBackStack() },
                        onEditSpace = { id ->
                            navController.navigate(Routes.editSpace(id))
                        },
                        onOpenItem = { itemId, pinId ->
                            navController.navigate(Routes.createItem(itemId.ifEmpty { null }, pinId))
                        }
                    )
                }
                // Same guard as the detail route; the id that SpaceDetailScreen passes to onEdit
                // is what arrives here.
                composable(
                    Routes.EDIT_SPACE,
                    arguments = listOf(navArgument("spaceId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val spaceId = backStackEntry.arguments?.getString("spaceId") ?: return@composable
                    EditSpaceScreen(
                        spaceId = spaceId,
                        onDismiss = { navController.popBackStack() }
                    )
                }
                // The picked image is read when this screen composes, and onBack clears it before
                // popping, so the next create screen does not receive it again.
                composable(Routes.CREATE_SPACE) {
                    CreateSpaceScreen(
                        prefillImage = SharedImageStore.pickedImage,
                        onBack = {
                            SharedImageStore.pickedImage = null
                            navController.popBackStack()
                        }
                    )
                }
                // Both query arguments are nullable and default to null. "createItem",
                // "createItem?itemId=42" and a route with both ids all resolve to this
                // destination.
                composable(
                    Routes.CREATE_ITEM,
                    arguments = listOf(
                        navArgument("itemId") { type = NavType.StringType; nullable = true; defaultValue = null },
                        navArgument("pinId") { type = NavType.StringType; nullable = true; defaultValue = null }
                    )
                ) { backStackEntry ->
                    val itemId = backStackEntry.arguments?.getString("itemId")
                    val pinId = backStackEntry.arguments?.getString("pinId")
                    // The shared image is only passed on when no itemId is given
                    val prefillImage = if (itemId == null) SharedImageStore.pickedImage else null
                    // Example: itemId "42" gives prefillImage null; a bare createItem gives null ids
                    // plus whatever image is stored.
                    CreateItemScreen(
                        itemId = itemId,
                        presetPinId = pinId,
                        initialImage = prefillImage,
                        onDismiss = {
                            SharedImageStore.pickedImage = null
                            navController.popBackStack()
                        }
                    )
                }
                // Choosing an item from search navigates with only an itemId, so the create screen
                // gets no shared image and a null pinId.
                composable(Routes.SEARCH) {
                    SearchScreen(
                        onBack = { navController.popBackStack() },
                        onOpenItem = { itemId ->
                            navController.navigate(Routes.createItem(itemId))
                        },
                        onOpenSpace = { spaceId ->
                            navController.navigate(Routes.spaceDetail(spaceId))
                        }
                    )
                }
                // Reached only from settings; it has no forward navigation and only pops back.
                composable(Routes.LOCAL_BACKUP) {
                    LocalBackupScreen(
                        onBack = { navController.popBackStack() }
                    )
                }
            }
        }
    }

    /**
     * Each getter returns the stored val, so every call yields the same lambda instance rather
     * than a new one.
     */
    fun getGotchaAppContent(): @Composable () -> Unit = gotchaAppContent

    fun getNavigationShell(): @Composable () -> Unit = navigationShell
}

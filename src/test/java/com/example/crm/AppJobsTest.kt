/*
 * Drives the whole app through MainActivity under Robolectric, against stub backends set up by
 * TestApp. The tests cover login checks and errors, the server choice persisting across restarts,
 * stored sessions, token refresh and failed refresh, the content of each tab, search and filters,
 * and logout. Each test starts from TestApp.freshStart, and every wait goes through settle, which
 * pumps the main looper while polling a condition. The two paging tests drive the list view models
 * directly through a Relay that can delay or break chosen requests.
 */
package com.example.crm

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.example.crm.core.store.ServerConfig
import com.example.crm.feature.main.Tab
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.UiState
import com.example.crm.data.PageResult
import com.example.crm.feature.customers.CustomersViewModel
import com.example.crm.feature.opportunities.OpportunitiesViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The jobs of the app, each through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class AppJobsTest {
    /**
     * An empty rule: each test launches the activity itself through ActivityScenario, and the rule
     * only finds, waits on and acts on its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so no session, server list or stored state carries over from the
     * previous one.
     */
    @Before fun start() = TestApp.freshStart()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper until [done], as the app's main thread would. */
    private fun settle(done: () -> Boolean) =
        compose.waitUntil(10_000) {
            // Each poll advances the shadowed main looper by 50 ms. Without this, delayed
            // main-thread work would never run and waitUntil would time out after 10 s.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) // lets the search debounce run out
            done()
        }

    private fun waitFor(text: String, substring: Boolean = false) =
        settle { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Stores Alice's session, then restarts the app graph so it reads that session on launch. The
     * workbench's 我的客户 stat is taken as the sign that the tabs are open.
     */
    private fun loggedIn() {
        TestApp.loginAsAlice()
        TestApp.restart()
        launch()
        waitFor("我的客户")
    }

    /**
     * An empty submit must show both field errors, and a wrong password must show the server's
     * message and store no access token. Only then does the right password open the tabs and store
     * a refresh token.
     */
    @Test fun startShowsLoginAndLoginChecksFieldsThenOpensTabs() {
        launch()
        waitFor("登录 CRM")
        compose.onNodeWithText("登录").performClick()
        waitFor("请输入手机号或账号")
        compose.onNodeWithText("请输入密码").assertExists()
        compose.onNodeWithText("账号").performTextInput("alice")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        waitFor("账号或密码错误")
        runBlocking { assertNull(AppGraph.session.accessToken()) }
        // Matching on text plus a set-text action picks the password field itself.
        // performTextReplacement swaps out "wrong", which performTextInput would append to.
        compose.onNode(hasText("密码") and hasSetTextAction()).performTextReplacement("secret1")
        compose.onNodeWithText("登录").performClick()
        waitFor("我的客户")
        // onFirst is used because a tab label can appear more than once on screen.
        Tab.entries.forEach { compose.onAllNodesWithText(it.label).onFirst().assertExists() }
        runBlocking { assertNotNull(AppGraph.session.refreshToken()) }
    }

    @Test fun selectedServerIsKeptAndUsed() {
        // Starts from the default server, so picking TestApp.url from the menu is a real change.
        runBlocking { AppGraph.servers.select(ServerConfig.DEFAULT) }
        launch()
        waitFor("登录 CRM")
        compose.onNodeWithText("服务器", substring = true).performClick()
        compose.onNodeWithText(TestApp.url).performClick()
        waitFor("服务器：${TestApp.url}")
        // The choice shows before its write ends, so the restart waits for it to be stored.
        settle { ServerConfig(ApplicationProvider.getApplicationContext()).apply { loadNow() }.selected.value == TestApp.url }
        TestApp.restart()
        // After the restart, the selection and the list, with the default first and then the
        // stub's url, come back from storage. The login as Alice then goes to the selected stub.
        assertEquals(TestApp.url, AppGraph.servers.selected.value)
        assertEquals(listOf(ServerConfig.DEFAULT, TestApp.url), AppGraph.servers.servers.value)
        assertEquals("Alice Wang", TestApp.loginAsAlice().nickname)
    }

    @Test fun storedSessionOpensTabsWithoutLogin() {
        loggedIn()
        compose.onNodeWithText("登录 CRM").assertDoesNotExist()
    }

    /**
     * Replaces the access token with an invalid one but keeps the valid refresh token. Opening the
     * tabs must then refresh, so both stored tokens end up different from what was saved.
     */
    @Test fun expiredAccessTokenIsRefreshedOnceAndRetried() {
        TestApp.loginAsAlice()
        val refresh = runBlocking { AppGraph.session.refreshToken()!! }
        runBlocking { AppGraph.session.saveTokens("expired", refresh) }
        TestApp.restart()
        launch()
        waitFor("我的客户")
        runBlocking {
            assertNotEquals("expired", AppGraph.session.accessToken())
            assertNotEquals(refresh, AppGraph.session.refreshToken())
        }
    }

    /**
     * Once both tokens are unusable, the next request's refresh fails. The app must return to
     * login and remove the stored refresh token.
     */
    @Test fun failedRefreshReturnsToLogin() {
        loggedIn()
        runBlocking { AppGraph.session.saveTokens("expired", "revoked") }
        // Switching to the customers tab makes its screen load, which is the first request sent
        // with the bad tokens.
        compose.onNodeWithText(Tab.CUSTOMERS.label).performClick()
        waitFor("登录 CRM")
        runBlocking { assertNull(AppGraph.session.refreshToken()) }
    }

    @Test fun workbenchShowsFiguresAndListsFromTheServer() {
        loggedIn()
        // alice owns 3 customers; one follow-up is due today, two are overdue.
        compose.onNode(hasText("3") and hasAnySibling(hasText("我的客户"))).assertExists()
        compose.onNode(hasText("2") and hasAnySibling(hasText("已逾期"))).assertExists()
        // An opportunity name from the stub, listed among the workbench's opportunities.
        compose.onNodeWithText("POS rollout").assertExists()
    }

    /**
     * Against the 5-customer stub, the 成交 status filter leaves 1 and 全部 resets it. A keyword with
     * no match shows the empty text quoting that keyword, and the clear button brings the full
     * list back.
     */
    @Test fun customersSearchFilterClearAndEmptyText() {
        loggedIn()
        compose.onNodeWithText(Tab.CUSTOMERS.label).performClick()
        waitFor("Evergreen Clinic")
        compose.onNodeWithText("共 5 家", substring = true).assertExists()
        // onFirst picks the first node with this text, since it may also appear elsewhere on
        // screen, for example as a tag.
        compose.onAllNodesWithText("成交").onFirst().performClick()
        waitFor("共 1 家", substring = true)
        compose.onNodeWithText("Blue River Foods").assertExists()
        compose.onNodeWithText("全部").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("没有匹配「zzz」的客户")
        compose.onNodeWithContentDescription("清空").performClick()
        waitFor("Evergreen Clinic")
    }

    /** A list of 25 rows through a relay: a late answer for an old filter, then a failed page 2. */
    private fun <T> pagingKeepsToTheLastFilterAndRetriesAFailedPage(
        relay: Relay, state: StateFlow<UiState<PageResult<T>>>, loadingMore: StateFlow<Boolean>,
        filter: (String) -> Unit, loadMore: () -> Unit, value: String,
    ) {
        // The request for the value filter answers late, while the filter is switched straight
        // back to empty. The list must end on the unfiltered 25 rows, not on the late filtered
        // answer.
        relay.slow = "=$value"
        filter(value)
        filter("")
        settle { state.value is UiState.Success }
        // Waits about 2 s of wall time while still pumping the looper. By then the late answer has
        // arrived and would have replaced the state if the old filter still counted.
        val after = System.currentTimeMillis() + 2_000 // the late answer for the old filter has come by then
        settle { System.currentTimeMillis() > after }
        assertEquals(25L, (state.value as UiState.Success).data.total)
        // Makes the page-2 request fail. A second loadMore, after the relay is healed, must still
        // bring the list to its full size, so one failed page does not end paging.
        relay.broken = "page=2"
        loadMore()
        settle { !loadingMore.value }
        relay.broken = null
        loadMore()
        settle { !loadingMore.value }
        // The list must hold exactly the 25 rows that the stub reports in total.
        assertEquals(25, (state.value as UiState.Success).data.list.size)
    }

    /** Alice logged in on the 25-row stub, reached through a relay. */
    private fun relayToBigStub() = Relay("http://127.0.0.1:${TestApp.bigStub.port}").also {
        // The relay's address is added to the server list before logging in, so the session and
        // every later request go through the relay.
        runBlocking { AppGraph.servers.add(it.url) }
        TestApp.loginAsAlice()
    }

    @Test fun customersPagingKeepsToTheLastFilterAndRetriesAFailedPage() {
        val relay = relayToBigStub()
        // Built directly rather than through a screen, so the test calls its filter and loadMore
        // methods itself.
        val vm = CustomersViewModel()
        pagingKeepsToTheLastFilterAndRetriesAFailedPage(relay, vm.state, vm.loadingMore, vm::onStatusFilter, vm::loadMore, "DEAL")
    }

    /**
     * Opening the Acme Trading card must show its contact and its follow-up from the stub, and the
     * back arrow must return to the customer list.
     */
    @Test fun customerDetailShowsContactsAndFollowUpsAndGoesBack() {
        loggedIn()
        compose.onNodeWithText(Tab.CUSTOMERS.label).performClick()
        waitFor("Acme Trading")
        compose.onNodeWithText("Acme Trading").performClick()
        waitFor("Zhang Min")
        waitFor("Price list sent")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("Evergreen Clinic")
    }

    /**
     * The same flow as the customer list, for opportunities: the 赢单 stage leaves 1, a keyword with
     * no match shows the empty text, and clearing restores the list.
     */
    @Test fun opportunitiesFilterByStageAndKeyword() {
        loggedIn()
        compose.onNodeWithText(Tab.OPPORTUNITIES.label).performClick()
        waitFor("Press line")
        compose.onNodeWithText("60%").assertExists()
        compose.onAllNodesWithText("赢单").onFirst().performClick()
        waitFor("共 1 条", substring = true)
        compose.onNodeWithText("Cold chain").assertExists()
        compose.onAllNodesWithText("全部").onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nothing")
        waitFor("没有符合条件的商机")
        compose.onNodeWithContentDescription("清空").performClick()
        waitFor("Press line")
    }

    @Test fun opportunitiesPagingKeepsToTheLastFilterAndRetriesAFailedPage() {
        val relay = relayToBigStub()
        val vm = OpportunitiesViewModel()
        pagingKeepsToTheLastFilterAndRetriesAFailedPage(relay, vm.state, vm.loadingMore, vm::onStageFilter, vm::loadMore, "WON")
    }

    @Test fun dashboardShowsTotalsAndStageBars() {
        loggedIn()
        compose.onNodeWithText(Tab.DASHBOARD.label).performClick()
        waitFor("商机总额")
        // Expects the stub's opportunity total as the app formats money amounts.
        compose.onNodeWithText("55.4万").assertExists()
        compose.onNodeWithText("线索").assertExists()
    }

    /**
     * Confirming logout must clear the local access token, and the stub must report the old
     * refresh token as 401. Bob's next login must then show his own figure of 2, so the tab view
     * models were started afresh rather than kept from Alice's frame.
     */
    @Test fun logoutAfterConfirmEndsSessionHereAndOnServer() {
        loggedIn()
        val refresh = runBlocking { AppGraph.session.refreshToken()!! }
        compose.onNodeWithText(Tab.ME.label).performClick()
        waitFor("Alice Wang")
        // The first tap only opens the confirmation; its question must be present before the 退出
        // button is pressed.
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确定要退出当前账号吗？").assertExists()
        compose.onNodeWithText("退出").performClick()
        waitFor("登录 CRM")
        runBlocking { assertNull(AppGraph.session.accessToken()) }
        compose.waitUntil(5_000) { TestApp.refreshStatus(refresh) == 401 }
        // The next login starts the tabs afresh: the workbench shows that bob owns 2 customers.
        compose.onNodeWithText("账号").performTextInput("bob")
        compose.onNodeWithText("密码").performTextInput("secret2")
        compose.onNodeWithText("登录").performClick()
        waitFor("我的客户")
        compose.onNode(hasText("2") and hasAnySibling(hasText("我的客户"))).assertExists()
    }
}

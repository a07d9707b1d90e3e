package com.example.crm

import androidx.compose.ui.test.hasSetTextAction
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
import com.example.crm.core.AppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of the app, each through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() = TestApp.freshStart()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun loggedIn() {
        TestApp.loginAsAlice()
        TestApp.restart()
        launch()
        waitFor("我的客户")
    }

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
        compose.onNode(hasText("密码") and hasSetTextAction()).performTextReplacement("secret1")
        compose.onNodeWithText("登录").performClick()
        waitFor("我的客户")
        Tab.entries.forEach { compose.onAllNodesWithText(it.label).onFirst().assertExists() }
        runBlocking { assertNotNull(AppGraph.session.refreshToken()) }
    }

    @Test fun addedServerIsSelectedKeptAndUsed() {
        launch()
        waitFor("登录 CRM")
        compose.onNodeWithText("服务器", substring = true).performClick()
        compose.onNodeWithText("添加服务器…").performClick()
        compose.onNode(hasSetTextAction() and hasText("http://host:port")).performTextInput("not a host/")
        compose.onNodeWithText("添加").performClick()
        waitFor("地址无效")
        compose.onNode(hasSetTextAction() and hasText("not a host/")).performTextReplacement(" localhost:${TestApp.stub.port}/x?y ")
        compose.onNodeWithText("添加").performClick()
        val added = "http://localhost:${TestApp.stub.port}"
        waitFor("服务器：$added")
        TestApp.restart()
        assertEquals(added, AppGraph.servers.selected.value)
        assertEquals(listOf(ServerConfig.DEFAULT, TestApp.url, added), AppGraph.servers.servers.value)
        assertEquals("Alice Wang", TestApp.loginAsAlice().nickname)
    }

    @Test fun storedSessionOpensTabsWithoutLogin() {
        loggedIn()
        compose.onNodeWithText("登录 CRM").assertDoesNotExist()
    }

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

    @Test fun failedRefreshReturnsToLogin() {
        loggedIn()
        runBlocking { AppGraph.session.saveTokens("expired", "revoked") }
        compose.onNodeWithText(Tab.CUSTOMERS.label).performClick()
        waitFor("登录 CRM")
        runBlocking { assertNull(AppGraph.session.refreshToken()) }
    }
}

/*
 * Exercises the home tab of MainActivity: the privacy dialog on first launch, choosing and
 * remembering the current store, member prices and cart actions, banner and article navigation,
 * and the farm game entry. Tests start from homeSetUp or returning, build the screen with home,
 * and feed location fixes through locate. They follow started intents through the activity's
 * shadow, where nextStartedActivity consumes each intent in turn. PreferenceUtil is the state
 * shared across screens and across the home instances built within one test.
 */
package com.brinonor.android.home

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.awaitStarted
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.StoreManager
import com.brinonor.android.laidOut
import com.brinonor.android.network.UserService
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.ArticleActivity
import com.brinonor.android.view.ChooseStoreActivity
import com.brinonor.android.view.GameActivity
import com.brinonor.android.view.LoginActivity
import com.brinonor.android.view.PrivacyActivity
import com.brinonor.android.view.ProductDetailActivity
import com.brinonor.android.view.SortFragment
import com.brinonor.android.view.widget.ChooseStoreDialog
import com.brinonor.android.view.widget.ConfirmPrivacyDialog
import com.brinonor.android.waitUntil
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager

/** The home tab: privacy, the current store, banners, articles, recommended products, the farm game. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Reads a TextView anywhere below v, so it works on list rows and on whole screens.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun title(page: android.app.Activity) = text(page.findViewById(R.id.topBar), R.id.titleTV)
    /**
     * The WebView shadow records the last URL or HTML data loaded, which the article and farm
     * tests compare.
     */
    private fun web(page: android.app.Activity) = shadowOf(page.findViewById<WebView>(R.id.webView))

    /** Agreed to the terms earlier, with store 1 as the current store. */
    private fun returning(phone: String? = null) {
        homeSetUp(phone)
        // With the terms agreed and a store preset, home shows neither the privacy dialog nor the
        // store prompt.
        PreferenceUtil.isAgree = true
        PreferenceUtil.store = GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号")
    }

    @Test
    fun firstLaunchConfirmsPrivacyThenPicksTheNearestStore() {
        homeSetUp()
        val (main, home) = home()
        // On a first launch nothing is agreed, so the privacy dialog is the latest dialog shown.
        val privacy = ShadowDialog.getLatestDialog() as ConfirmPrivacyDialog
        privacy.findViewById<View>(R.id.submitTV).performClick()
        assertEquals(true, PreferenceUtil.isAgree)
        assertFalse(privacy.isShowing)

        // Agreeing is followed by the prompt to choose a store, because no store is set yet.
        val ask = ShadowDialog.getLatestDialog() as ChooseStoreDialog
        val chooser = open(main, ask.findViewById(R.id.chooseTV), ChooseStoreActivity::class.java, forResult = true)
        assertFalse(ask.isShowing)
        // From this fix the stores are sorted nearest first: the nearer one shows whole metres and
        // the farther one kilometres with one decimal.
        locate(chooser.mLocationClient!!, "杭州市", 30.2745, 120.16)
        waitUntil { rowNames(storeList(chooser)) == listOf("武林便利店", "西湖便利店") }
        assertEquals(listOf("293m", "2.9km"), rows(storeList(chooser)).map { text(it, R.id.distanceTV) })
        assertEquals("杭州市", text(chooser.window.decorView, R.id.cityName))

        rows(storeList(chooser))[0].performClick()
        giveBack(main, chooser)
        assertEquals("武林便利店", text(home.requireView(), R.id.addressTV))
        assertEquals("体育场路50号", text(home.requireView(), R.id.addressDetailTV))
        // The picked store becomes the current one, and the following two assertions confirm the
        // home tab shows its name and address.
        assertEquals(2, PreferenceUtil.store?.store_id)
    }

    @Test
    fun privacyLinksOpenTheTermsAndDecliningClosesTheApp() {
        homeSetUp()
        val (main, _) = home()
        val privacy = ShadowDialog.getLatestDialog() as ConfirmPrivacyDialog
        val content = privacy.findViewById<TextView>(R.id.confirmContent)
        val text = content.text as Spanned
        // Sorting by start offset puts the privacy policy first, so link i opens the terms with
        // Type i + 1.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《隐私政策》", "《用户协议》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links.forEachIndexed { i, link ->
            link.onClick(content)
            val terms = shadowOf(main).nextStartedActivity
            assertEquals(PrivacyActivity::class.java.name, terms.component?.className)
            assertEquals(i + 1, terms.getIntExtra("Type", 0))
        }

        privacy.findViewById<View>(R.id.cancelTV).performClick()
        assertFalse(privacy.isShowing)
        assertTrue(main.isFinishing)
        // Declining stores false rather than leaving the flag null, which the !! would reject.
        assertFalse(PreferenceUtil.isAgree!!)
    }

    @Test
    fun homeLocatesTheNearestStoreAndKeepsItForLaterLaunches() {
        homeSetUp()
        PreferenceUtil.isAgree = true
        // This counts every store prompt shown during the test, so it stays 1 only if the second
        // home below shows none.
        val prompts = { ShadowDialog.getShownDialogs().count { it is ChooseStoreDialog } }
        val (_, home) = home()
        assertEquals(1, prompts())
        // The nearest store to this fix is store 1, which home takes without the picker.
        locate(home.mLocationClient!!, "杭州市", 30.277, 120.13)
        waitUntil { text(home.requireView(), R.id.addressTV) == "西湖便利店" }
        assertEquals("文三路100号", text(home.requireView(), R.id.addressDetailTV))
        assertEquals(1, PreferenceUtil.store?.store_id)

        // A new home instance reads the stored store, so it shows it at once and does not prompt
        // again.
        val later = home().second.requireView()
        assertEquals("西湖便利店", text(later, R.id.addressTV))
        assertEquals(1, prompts())
        later.findViewById<View>(R.id.orderTypeLayout).performClick()
        // homeSetUp set orderType to 1, so one tap switches it to 2.
        assertEquals(2, StoreManager.orderType)
    }

    @Test
    fun recommendedProductsShowMemberPricesAndGoToTheCart() {
        returning("13900000003") // gold member: 2% off
        val (main, home) = home()
        val list = home.requireView().findViewById<RecyclerView>(R.id.productRV)
        // All seven recommended products are waited for before the order is checked.
        waitUntil { rows(list).size == 7 }
        assertEquals(listOf("每日坚果 30袋", "五常大米 10斤", "压榨花生油 5L", "红富士苹果 5斤", "海南香蕉 3斤", "赣南脐橙 5斤", "手工牛肉干"),
            rowNames(list))
        val row = { name: String -> rows(list).first { shownTexts(it).contains(name) } }
        // 97.02 is 99.00 less the 2% gold-member discount.
        assertEquals("￥97.02", text(row("每日坚果 30袋"), R.id.discountPriceTV))
        assertEquals("￥49.00", text(row("赣南脐橙 5斤"), R.id.discountPriceTV))

        row("红富士苹果 5斤").findViewById<View>(R.id.addCartIV).performClick()
        waitUntil { toastText() == "添加购物车成功" }
        val uid = PreferenceUtil.userInfo!!.user_id
        // The apple is product 1, and one tap adds a single unit.
        assertEquals(listOf(1 to 1), UserService.get.getCustomerCartList(uid).blockingFirst().data.map { it.product_id to it.count })
        row("红富士苹果 5斤").performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, detail.component?.className)
        assertEquals(1, detail.getIntExtra("ProductId", -1))

        // With no signed-in user, add-to-cart sends the user to LoginActivity instead.
        PreferenceUtil.userInfo = null
        row("红富士苹果 5斤").findViewById<View>(R.id.addCartIV).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun bannersOpenTheProductTheArticleAndTheCategory() {
        returning()
        val (main, home) = home()
        val pager = home.requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner)
        waitUntil { pager.adapter != null }
        // One indicator dot per banner, so three banners are loaded.
        assertEquals(3, home.requireView().findViewById<CircleIndicator>(R.id.indicator).childCount)
        // instantiateItem builds the page at a pager position, and clicking it runs that banner's
        // action. Positions wrap, so 4 gives the banner at 4 mod 3 = 1.
        val tap = { position: Int -> (pager.adapter!!.instantiateItem(FrameLayout(main), position) as View).performClick() }

        tap(0)
        val product = shadowOf(main).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, product.component?.className)
        assertEquals(1, product.getIntExtra("ProductId", -1))
        tap(4) // the pager wraps round: the second banner
        val article = shadowOf(main).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, article.component?.className)
        assertEquals(1, article.getIntExtra("ArticleId", -1))

        // The third banner switches to the category tab: home is hidden, and the list holds only
        // that category's products.
        tap(2)
        val sort = { main.supportFragmentManager.fragments.firstOrNull { it is SortFragment }?.view }
        waitUntil { sort()?.let { shownTexts(laidOut(it)).contains("每日坚果 30袋") } == true }
        assertTrue(home.isHidden)
        assertFalse(shownTexts(sort()!!).contains("红富士苹果 5斤"))
    }

    @Test
    fun articlesOpenAsAPageOrALink() {
        returning()
        val content = "<p style=\"color:#85c226\">消费累计成长值，等级越高折扣越多，最高95%。</p>"
        // The first article's content is replaced before home loads it, so its % and # characters
        // reach the article page.
        backendData<List<MutableMap<String, Any?>>>("articles")[0]["content"] = content
        val (main, home) = home()
        val list = home.requireView().findViewById<RecyclerView>(R.id.newThingRV)
        // Article 0 has HTML content and article 1 is a link, so the two rows open different ways.
        waitUntil { rows(list).size == 2 }

        rows(list)[0].performClick()
        val page = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { title(page) == "会员等级说明" }
        // loaded as HTML text, not as a URL in which % and # would be escapes and a fragment
        assertTrue(web(page).lastLoadDataWithBaseURL.data.contains(content))

        rows(list)[1].performClick()
        val link = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { title(link) == "新店开业" }
        // A link article loads its URL from the server instead of HTML data.
        assertEquals(TestBackend.server.baseUrl() + "share/article2", web(link).lastLoadedUrl)
    }

    @Test
    fun farmGameNeedsASignInAndOpensTheFarmPage() {
        returning()
        val (main, home) = home()
        val game = home.requireView().findViewById<View>(R.id.gameIV)
        assertEquals(View.VISIBLE, game.visibility)
        game.performClick()
        // Tapping the game while signed out opens the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        TestBackend.login("13900000003")
        game.performClick()
        // The farm URL carries the signed-in user's id, which is 3 for 13900000003.
        val farm = Robolectric.buildActivity(GameActivity::class.java, awaitStarted(main)).setup().get()
        assertEquals(TestBackend.server.baseUrl() + "share/farm?user_id=3", web(farm).lastLoadedUrl)

        // A home built after is_open_farm is set to 0 hides the game icon.
        PreferenceUtil.sysParam = PreferenceUtil.sysParam!!.copy(is_open_farm = 0)
        assertEquals(View.GONE, home().second.requireView().findViewById<View>(R.id.gameIV).visibility)
    }
}

package cn.xa.gnews.ui;

import static cn.xa.gnews.Account.text;
import static cn.xa.gnews.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.xa.gnews.Account;
import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.app.Constants;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.entity.ChargeHistoryEntity;
import cn.xa.gnews.event.RemoveCollectSuccessEvent;
import cn.xa.gnews.fragment.PersonalMessageFragment;
import cn.xa.gnews.network.MyBillApi;
import cn.xa.gnews.network.NetManager;
import cn.xa.gnews.network.NewsApi;
import cn.xa.gnews.utils.RxBus;
import com.alipay.sdk.app.PayTask;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens the 个人中心 tab opens: bind, user message, my gifts, bills, collection, recharge and pay. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void start() throws Exception {
        Account.prepare();
    }

    private static String userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("userInfo", "");
    }

    private static String row(RecyclerView list, int position, int id) {
        Screen.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void bindPhoneAndEmailWithTheCodesSent() throws Exception {
        MainActivity main = Account.userTab();
        String name = Account.freshUser();
        Account.signIn(name, "secret99");
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        assertEquals("绑定手机", bind.getSupportActionBar().getTitle().toString());
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("请输入您的手机号");
        String phone = String.format("139%08d", System.nanoTime() % 100000000L);
        type(bind, R.id.bind_account, phone);
        bind.findViewById(R.id.bind_getCode).performClick();
        Screen.toast("手机验证码发送成功");
        type(bind, R.id.bind_code, "12345");
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("验证码错误");
        type(bind, R.id.bind_code, Account.code(phone));
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("手机绑定成功");
        Screen.until(() -> bind.isFinishing() && phone.equals(text(main, R.id.user_mobile)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindActivity.class).putExtra("isTelephone", false);
        BindActivity email = Robolectric.buildActivity(BindActivity.class, intent).setup().get();
        assertEquals("绑定邮箱", email.getSupportActionBar().getTitle().toString());
        type(email, R.id.bind_account, name + "@mail.example");
        email.findViewById(R.id.bind_getCode).performClick();
        Screen.toast("验证码发送成功，请到邮箱查收");
        type(email, R.id.bind_code, Account.code(name + "@mail.example"));
        email.findViewById(R.id.bind_bind).performClick();
        Screen.toast("邮箱绑定成功");
        Screen.until(() -> (name + "@mail.example").equals(text(main, R.id.user_email)));
    }

    @Test
    public void personalInfoSavesOnceABirthdayIsPicked() throws Exception {
        MainActivity main = Account.userTab();
        Account.signIn(Account.freshUser(), "secret99");
        UserMessageActivity message = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
        assertEquals("修改密码", ((TabLayout) message.findViewById(R.id.UserMessage_tabLayout)).getTabAt(1).getText().toString());
        Screen.until(() -> message.findViewById(R.id.personalMsg_birthday) != null);
        TextView birthday = message.findViewById(R.id.personalMsg_birthday);
        assertEquals("点击填写生日", birthday.getHint().toString());
        ((EditText) message.findViewById(R.id.personalMsg_name)).setText("新昵称");
        message.findViewById(R.id.personalMsg_save).performClick();
        Screen.toast("请填写完整");
        birthday.performClick();
        PersonalMessageFragment page = (PersonalMessageFragment) ((FragmentPagerAdapter) ((ViewPager) message.findViewById(R.id.UserMessage_viewpager)).getAdapter()).getItem(0);
        Screen.until(() -> page.getFragmentManager().findFragmentByTag("datePicker") != null);
        page.onDateSet(null, 1990, 0, 5);
        ((RadioButton) message.findViewById(R.id.radio_female)).setChecked(true);
        message.findViewById(R.id.personalMsg_save).performClick();
        Screen.until(() -> message.isFinishing() && "新昵称".equals(text(main, R.id.user_username)));
        assertTrue(userInfo().contains("\"birthday\":\"1990/1/5\",\"sex\":\"Woman\""));
    }

    @Test
    public void changePasswordChecksThenSignsInWithTheNewOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Account.signIn(Account.freshUser(), "secret99");
        String oldToken = Constants.token;
        UserMessageActivity message = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
        String[][] cases = {{"", "abcdef", "abcdef", "请填写完整"}, {"secret99", "abcdef", "abcdeg", "两次新密码输入不一致"},
                {"secret99", "abc", "abc", "新密码长度应不小于6位"}, {"secret98", "abcdef", "abcdef", "密码修改失败，错误原因:原密码错误"},
                {"secret99", "abcdef", "abcdef", "密码修改成功！"}};
        int[] fields = {R.id.changePassWord_oldPassword, R.id.changePassWord_password, R.id.changePassWord_confirm};
        Screen.until(() -> message.findViewById(R.id.changePassWord_save) != null);
        for (String[] c : cases) {
            for (int i = 0; i < 3; i++) ((EditText) message.findViewById(fields[i])).setText(c[i]);
            message.findViewById(R.id.changePassWord_save).performClick();
            Screen.until(() -> ShadowToast.showedToast(c[3]));
        }
        Screen.until(() -> message.isFinishing() && ShadowToast.showedToast("登录成功！") && !oldToken.equals(Constants.token));

        Constants.token = oldToken;
        UserMessageActivity stale = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
        Screen.until(() -> stale.findViewById(R.id.changePassWord_save) != null);
        for (int i = 0; i < 3; i++) ((EditText) stale.findViewById(fields[i])).setText(i == 0 ? "abcdef" : "secret77");
        stale.findViewById(R.id.changePassWord_save).performClick();
        Screen.toast("登录凭证过期，请重新登录");
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stale.isFinishing());
    }

    @Test
    public void myGiftsListOnceEachVisitAndShowTheirCode() {
        Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeEnvironment.getApplication().getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit()
                .putString("userInfo", "{\"uuid\":\"1001\",\"username\":\"player01\"}").commit();
        CacheManager.instance.put("1001/api/user/mygift", "{\"data\":[{\"id\":1,\"name\":\"新手礼包\",\"game\":{\"gameid\":1,\"name\":\"剑与远征\","
                + "\"thumbnails\":\"uploads/game1.png\"},\"gift_code_count\":[{\"count\":10}],\"gift_code_have\":[{\"count\":4}],\"my_gift_code\":{\"code\":\"JYYZ2026\"}}]}");
        ActivityController<MyGiftActivity> controller = Robolectric.buildActivity(MyGiftActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.myGift_recyclerView);
        assertEquals("新手礼包", row(list, 0, R.id.myGiftAdapter_name));
        controller.pause().resume();
        assertEquals("新手礼包", row(list, 0, R.id.myGiftAdapter_name));
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.myGiftAdapter_check).performClick();
        assertEquals("JYYZ2026", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_code)).getText().toString());
    }

    @Test
    public void billsListChargesAndConsumption() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Account.signIn("player01", "secret01");
        MyBillActivity bill = Robolectric.buildActivity(MyBillActivity.class).setup().get();
        Screen.until(() -> bill.findViewById(R.id.consumptionHistory_recyclerView) != null);
        RecyclerView charges = bill.findViewById(R.id.chargeHistory_recyclerView);
        RecyclerView spent = bill.findViewById(R.id.consumptionHistory_recyclerView);
        Screen.until(() -> charges.getAdapter().getItemCount() == 1 && spent.getAdapter().getItemCount() == 1);
        assertEquals("130Y币", row(charges, 0, R.id.chargeHistory_amount));
        assertEquals("已完成", row(charges, 0, R.id.chargeHistory_state));
        assertEquals("Y币充值", row(charges, 0, R.id.chargeHistory_payway));
        assertEquals("剑与远征月卡", row(spent, 0, R.id.consumptionHistory_productName));
        assertEquals("钱包支付", row(spent, 0, R.id.consumptionHistory_payway_name));

        Account.signIn(Account.freshUser(), "secret99");
        MyBillActivity empty = Robolectric.buildActivity(MyBillActivity.class).setup().get();
        Screen.until(() -> empty.findViewById(R.id.consumptionHistory_noDataView) != null
                && empty.findViewById(R.id.consumptionHistory_noDataView).getVisibility() == View.VISIBLE
                && empty.findViewById(R.id.chargeHistory_noDataView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void collectionListsEditsRemovesAndOpensArticles() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Account.signIn(Account.freshUser(), "secret99");
        NewsApi news = NetManager.INSTANCE.createServer(NewsApi.class);
        for (String id : new String[] {"11", "9", "4"}) news.getCollect(id).execute();
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView list = collect.findViewById(R.id.collect_recyclerView);
        assertEquals("剑与远征阵营攻略", row(list, 0, R.id.home_recycleview_item_title));
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, shadowOf(collect).getNextStartedActivity()).setup().get();
        assertEquals("剑与远征阵营攻略", text(details, R.id.news_details_title));
        assertEquals("阵营克制一览", text(details, R.id.news_details_mainTitle));

        collect.findViewById(R.id.collect_edit).performClick();
        assertEquals("取消", text(collect, R.id.collect_edit));
        View remove = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_recyclerView_item_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        Screen.until(() -> list.getAdapter().getItemCount() == 2);
        Screen.until(() -> news.getCollectList("/api/user/article/collect").toBlocking().first().data.size() == 2);
        RxBus.instance.send(new RemoveCollectSuccessEvent(9));
        Screen.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("三国战纪阵容攻略", row(list, 0, R.id.home_recycleview_item_title));
    }

    @Test
    public void rechargeChecksThenAlipayEndsUnpaidOrPaid() throws Exception {
        MainActivity main = Account.userTab();
        Account.signIn(Account.freshUser(), "secret99");
        Screen.until(() -> "0".equals(text(main, R.id.user_money)));
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        Screen.until(() -> Constants.payWayMap.containsKey("支付宝") && Constants.payWayMap.containsKey("钱包支付"));
        EditText money = recharge.findViewById(R.id.recharge_money);
        String[][] cases = {{"", "请输入金额"}, {"0", "请输入大于0的充值金额"}, {"5", "请选择支付方式"}};
        for (String[] c : cases) {
            money.setText(c[0]);
            recharge.findViewById(R.id.recharge_pay).performClick();
            Screen.toast(c[1]);
        }
        recharge.findViewById(R.id.xa_pay_wx).performClick();
        assertEquals(R.mipmap.xa_wechat, shadowOf(((ImageView) recharge.findViewById(R.id.xa_pay_wx)).getDrawable()).getCreatedFromResId());
        money.setText("1");
        recharge.findViewById(R.id.recharge_pay).performClick();
        Screen.toast("微信充值最低金额为￥2.00元 ");

        recharge.findViewById(R.id.xa_pay_alipay).performClick();
        money.setText("5");
        recharge.findViewById(R.id.recharge_pay).performClick();
        Screen.toast("支付失败");
        PayTask.answerPaid(true);
        try {
            for (String balance : new String[] {"5", "10"}) {
                RechargeActivity paid = Robolectric.buildActivity(RechargeActivity.class).setup().get();
                paid.findViewById(R.id.xa_pay_alipay).performClick();
                ((EditText) paid.findViewById(R.id.recharge_money)).setText("5");
                paid.findViewById(R.id.recharge_pay).performClick();
                Screen.until(() -> paid.isFinishing() && balance.equals(text(main, R.id.user_money)));
                Screen.toast("充值成功");
            }
        } finally {
            PayTask.answerPaid(false);
        }
        assertTrue(userInfo().contains("\"money\":10"));
        MyBillApi api = NetManager.INSTANCE.createServer(MyBillApi.class);
        Screen.until(() -> "Complete".equals(api.getChargeHistory("Money").toBlocking().first().data.get(3).status));
        List<ChargeHistoryEntity.DataBean> bills = api.getChargeHistory("Money").toBlocking().first().data;
        assertEquals(4, bills.size());
        assertEquals("Unpaid", bills.get(1).status);
        assertEquals("Complete", bills.get(2).status);
    }
}

/*
 * Runs the coupon dialog's content area as a flow of screens chosen from a TicketBean: claim
 * packet, registered, unregistered and change-phone views. show picks the first screen, and each
 * screen's click callback picks the next one. Every switch removes the current child of the
 * content area, adds the new view and pushes it on viewStack. The change-phone screen can then pop
 * itself and put back the view beneath it.
 */
package com.wellatra.mjsdk.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellatra.mjsdk.interfaces.OnViewClickListener;
import com.wellatra.mjsdk.request.TicketManager;
import com.wellatra.mjsdk.request.responseBean.TicketBean;
import com.wellatra.mjsdk.utils.SdkConstants;
import com.wellatra.mjsdk.utils.SpUtil;
import com.wellatra.mjsdk.view.shareview.ChangePhoneView;
import com.wellatra.mjsdk.view.shareview.GetPacketView;
import com.wellatra.mjsdk.view.shareview.RegisterView;
import com.wellatra.mjsdk.view.shareview.UnregisterView;

import java.util.ArrayList;

/***
 * 领券弹框
 */
public class AdShareSuccessDialog extends AdShareBaseDialog {
    /**
     * The ticket the current screens read from; replaced on each show call.
     */
    private TicketBean ticket;

    public AdShareSuccessDialog(Context context) {
        super(context);
    }

    /**
     * Binds the goods and picks the first screen: a registered ticket gets RegisterView, and an
     * unregistered one with a default coupon gets GetPacketView. Any other ticket leaves the
     * content area unchanged.
     */
    public void show(TicketBean ticket) {
        this.ticket = ticket;
        // Goods held by TicketManager take precedence; the ticket's own list is used only when
        // that returns null.
        ArrayList<TicketBean.GoodsInfoBean> goods = TicketManager.getInstance().getGoodsInfo();
        if (goods == null) {
            goods = this.ticket.getGoods_info();
        }
        bindGoodsList(goods);
        if (this.ticket.isRegistered()) {
            showRegisterView(getContentContainer());
        } else if (this.ticket.getCoupons_info().isIs_default()) {
            showGetPacketView(getContentContainer());
        }
    }

    private void showGetPacketView(final ViewGroup contentLayout) {
        removeCurrentView(contentLayout);
        final GetPacketView getPacketView = new GetPacketView(context);
        getPacketView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(getPacketView);
        getPacketView.setCouponInfo(ticket.getCoupons_info());
        getPacketView.setPhoneNumber(ticket.getCellphone());
        getPacketView.setOnClickCallBack(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // A null tag switches to the unregistered screen; otherwise the tag holds a new
                // TicketBean from the packet view.
                if (view.getTag() == null) {
                    showUnregisterView(contentLayout);
                } else {
                    TicketBean newTicket = (TicketBean) view.getTag();
                    // Closes the dialog when a registered ticket has no usable coupons and no
                    // coupon info, or when an unregistered ticket's coupon is not the default one.
                    // Any other ticket is saved and shown again.
                    if ((newTicket.isRegistered() && newTicket.getUsable_coupons_num() == 0 && newTicket.getCoupons_info() == null)
                            || (!newTicket.isRegistered() && !newTicket.getCoupons_info().isIs_default())) {
                        if (isShowing()) {
                            dismiss();
                        }
                    } else {
                        // Stores the new phone number before show rebuilds the goods and screen
                        // from the new ticket.
                        SpUtil.putString(context, SdkConstants.PHONE_KEY, newTicket.getCellphone());
                        show(newTicket);
                    }
                }
            }
        });
        // Stack.add appends to the end, which is the top that peek and pop use.
        viewStack.add(getPacketView);
    }

    private void showUnregisterView(final ViewGroup contentLayout) {
        removeCurrentView(contentLayout);
        RelativeLayout.LayoutParams unregisterParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        UnregisterView unregisterView = new UnregisterView(context);
        unregisterView.setLayoutParams(unregisterParam);
        contentLayout.addView(unregisterView);
        unregisterView.setCouponsInfo(ticket.getCoupons_info());
        unregisterView.setOnClickCallBack(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                showChangePhoneView(contentLayout);
            }
        });
        viewStack.add(unregisterView);
    }

    private void showRegisterView(final ViewGroup contentLayout) {
        removeCurrentView(contentLayout);
        RelativeLayout.LayoutParams registerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RegisterView registerView = new RegisterView(context);
        registerView.setLayoutParams(registerLayoutParams);
        contentLayout.addView(registerView);
        registerView.setRedPacketCount(ticket.getUsable_coupons_num(), ticket.getCoupons_info().isIs_default());//优惠券数量
        registerView.setCouponsInfo(ticket.getCoupons_info());
        registerView.setPhoneNum(ticket.getCellphone());
        registerView.setOnClickCallBack(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                showChangePhoneView(contentLayout);
            }
        });
        viewStack.add(registerView);
    }

    private void showChangePhoneView(final ViewGroup contentLayout) {
        removeCurrentView(contentLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ChangePhoneView changePhoneView = new ChangePhoneView(context);
        changePhoneView.setLayoutParams(layoutParams);
        contentLayout.addView(changePhoneView);
        changePhoneView.setOldPhoneNum(ticket.getCellphone());
        changePhoneView.setOnClickCallBack(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // Without a default coupon the change-phone screen is popped and the view under it
                // comes back; with one, a new RegisterView is shown instead.
                if (ticket == null || ticket.getCoupons_info() == null || !ticket.getCoupons_info().isIs_default()) {
                    if (isShowing()) {
                        // Pops before restoring so that peek in restorePreviousView returns the
                        // screen shown before change-phone.
                        viewStack.pop();
                        restorePreviousView(contentLayout);
                    }
                } else {
                    showRegisterView(contentLayout);
                }
            }
        });
        viewStack.add(changePhoneView);
    }

    /**
     * Each switch removes child 0 before adding, so the area keeps one screen at a time; an empty
     * area is left alone.
     */
    private void removeCurrentView(ViewGroup contentLayout) {
        if (contentLayout.getChildCount() < 1) {
            return;
        }
        contentLayout.removeViewAt(0);
    }

    /**
     * The stacked view was removed from the area when it was replaced, so it has no parent and can
     * be added again.
     */
    private void restorePreviousView(ViewGroup contentLayout) {
        removeCurrentView(contentLayout);
        contentLayout.addView(viewStack.peek());
    }

    /**
     * Left empty because screens are added by show rather than during initView.
     */
    @Override
    protected void fillContent(ViewGroup content) {

    }
}

/*
 * Shows a bottom popup with one category's title image and a horizontal row of its video cards.
 * D-pad up and down step through the category list, wrapping at both ends, and choosing a card
 * reports it to an OnItemPlayListener. The popup, the handler with its hide task, and some
 * playback fields are static, so every instance shares one popup and one timer. createClassifyList
 * builds the popup only when none is showing and then binds a fresh adapter. The hide timer
 * dismisses the popup 6000 ms after the last card focus change. clickPosition and upOrDownAction
 * are set by key and click handlers before each new adapter binds, and they decide which card
 * takes focus.
 */
package readtv.ghs.tv.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.Category;

public class ClassifyWindow {
    /**
     * Shared by all instances. createClassifyList builds a new popup only when this is null or not
     * showing, and otherwise reuses it.
     */
    private static PopupWindow menu;
    private Context context;
    private View view;
    private SimpleDraweeView classifyTitle;
    private MRecyclerView classifyList;
    private List<Category> categories;
    private Category category;
    private int pos;
    /**
     * One handler for every instance, so any instance can cancel or restart the same hide task.
     */
    private static Handler handler = new Handler();
    /**
     * Dismisses the popup and clears the shared playback fields. The dismiss listener clears the
     * same fields, so they reset whichever way the popup closes.
     */
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePop();
            categoryVideos = null;
            anotherPlayTime = 0;
        }
    };
    private OnItemPlayListener onItemPlayListener;
    private int id;
    private static List<Category.CategoryVideo> categoryVideos;
    /**
     * Set to the most recently created holder of whichever adapter this window last used.
     */
    CategoryListAdapter.ListHolder holder;
    /**
     * Static and starts true, so only the first createClassifyList while it is still true posts
     * the initial focus request. A category switch also sets it false.
     */
    public static boolean showTime = true;
    public static boolean isCategory;
    public static int anotherPlayTime;
    /**
     * Index of the last card played through the centre key or a click, and -1 until then. It is
     * not reset on a category switch.
     */
    public int clickPosition = -1;
    /**
     * True after an up/down category switch. It makes the next bind focus card 0 instead of the
     * last clicked card.
     */
    public boolean upOrDownAction;

    public ClassifyWindow(Context context) {
        this.context = context;
    }

    public static void removeHideRunnable() {
        handler.removeCallbacks(hideRunnable);
    }

    public static void postHideRunnableDelayed(long mills) {
        handler.postDelayed(hideRunnable, mills);
    }

    private synchronized static void hidePop() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }

    /**
     * context must be an Activity, because it is cast for the decor view. position is the index of
     * category in categories and is the start point for up/down. category's picture must be
     * non-null.
     */
    public void createClassifyList(List<Category> categories, Category category, int id, int position) {
        this.category = category;
        this.id = id;
        this.categories = categories;
        this.pos = position;
        // A new list focuses the last clicked card; only an up/down switch sets this again.
        upOrDownAction = false;
        if (menu == null || !menu.isShowing()) {
            view = View.inflate(context, R.layout.classify_video, null);
            // The popup is focusable, so D-pad keys reach the list inside it.
            menu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            menu.setAnimationStyle(R.style.UpDownAnimation);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.black_overlay)));
            // The popup is shown, and isCategory set, only when the Activity has a window and a
            // decor view. The hide timer below is posted either way.
            if (((Activity) context).getWindow() != null && ((Activity) context).getWindow().getDecorView() != null) {
                menu.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                isCategory = true;
            }
            // Hides the popup after 6000 ms unless a card focus change restarts the countdown. A
            // hide still pending from an earlier popup is dropped first.
            removeHideRunnable();
            postHideRunnableDelayed(6000);
        }
        // Looked up on every call, because a call while the popup is showing rebinds the view that
        // was inflated earlier.
        classifyTitle = (SimpleDraweeView) view.findViewById(R.id.classifyTitle);
        classifyList = (MRecyclerView) view.findViewById(R.id.classifyList);
        if (showTime) {
            // Posted with no delay, so the focus request runs on a later message than this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    classifyList.requestFocus();
                    showTime = false;
                }
            }, 0);
        }
        Uri titleUri = Uri.parse(category.getPicture().getUri());
        classifyTitle.setImageURI(titleUri);
        // A new layout manager and adapter on each call trigger a full bind, and the bind applies
        // the focus rule for the cards.
        LinearLayoutManager mLinearLayoutManger = new LinearLayoutManager(context);
        mLinearLayoutManger.setOrientation(LinearLayoutManager.HORIZONTAL);
        classifyList.setLayoutManager(mLinearLayoutManger);
        CategoryListAdapter adapter = new CategoryListAdapter(context, category);
        classifyList.setAdapter(adapter);
        classifyList.setClickable(true);
        // Up/down switch to the previous/next category, wrapping around at both ends
        classifyList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // With 5 categories, UP at pos 0 moves to pos 4, and DOWN at pos 4 moves to
                    // pos 0.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        if (ClassifyWindow.this.pos > 0) {
                            ClassifyWindow.this.pos--;

                            upOrDownAction = true;
                            classifyList.setAdapter(new CategoryListAdapter(context, categories.get(pos)));
                            Uri titleUri = Uri.parse(categories.get(pos).getPicture().getUri());
                            classifyTitle.setImageURI(titleUri);
                            showTime = false;
                        } else if (ClassifyWindow.this.pos <= 0) {
                            upOrDownAction = true;
                            classifyList.setAdapter(new CategoryListAdapter(context, categories.get(categories.size() - 1)));
                            Uri titleUri = Uri.parse(categories.get(categories.size() - 1).getPicture().getUri());
                            classifyTitle.setImageURI(titleUri);
                            pos = categories.size() - 1;
                            showTime = false;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (pos < categories.size() - 1) {
                            pos++;
                            upOrDownAction = true;
                            classifyList.setAdapter(new CategoryListAdapter(context, categories.get(pos)));
                            Uri titleUri = Uri.parse(categories.get(pos).getPicture().getUri());
                            classifyTitle.setImageURI(titleUri);
                            showTime = false;
                        } else if (pos >= categories.size() - 1) {
                            pos = 0;
                            upOrDownAction = true;
                            classifyList.setAdapter(new CategoryListAdapter(context, categories.get(0)));
                            Uri titleUri = Uri.parse(categories.get(0).getPicture().getUri());
                            classifyTitle.setImageURI(titleUri);
                            showTime = false;
                        }
                    }
                }
                // The key is never consumed here, so it continues to the default key handling.
                return false;
            }
        });
        // Registered again on every call. It clears the same shared fields as hideRunnable when
        // the popup is dismissed by any means, such as the back key.
        menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                categoryVideos = null;
                anotherPlayTime = 0;
            }
        });
    }

    /**
     * Animates the view's z from from to to over 100 ms. On each frame it also sets scale X and Y
     * to the same value, so for example 1.0 to 1.1 raises the view and grows it by 10%.
     */
    public void scaleAnimRun(final View view, float from, float to) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "z", from, to).setDuration(100);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (float) animation.getAnimatedValue();
                view.setScaleX(cVal);
                view.setScaleY(cVal);
            }
        });
    }


    /**
     * Binds one category's videos as cards. Every category switch replaces it with a new adapter
     * for the newly chosen category.
     */
    public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ListHolder> {
        Context context;
        private List<Category.CategoryVideo> categoryViedeoes;
        private Category category;
        private View itemView;

        public CategoryListAdapter(Context context, Category category) {
            this.context = context;
            this.category = category;
            this.categoryViedeoes = category.getCategory_videos();
        }

        @Override
        public CategoryListAdapter.ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            itemView = LayoutInflater.from(context).inflate(R.layout.classify_video_item, null);
            // Also stored in the outer holder field.
            holder = new ListHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final CategoryListAdapter.ListHolder holder, final int position) {
            Uri uri = Uri.parse(categoryViedeoes.get(position).getPicture().getUri());
            holder.videoPg.setImageURI(uri);
            holder.videoName.setText(categoryViedeoes.get(position).getVideo().getName());
            // Any focus gain or loss on a card restarts the 6000 ms hide countdown. The video name
            // is shown only on the focused card and is GONE otherwise.
            holder.outerShark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    removeHideRunnable();
                    postHideRunnableDelayed(6000);
                    if (hasFocus) {
                        holder.videoName.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoName.setVisibility(View.GONE);
                    }
                }
            });

            // Same wrap-around as the list listener, but it also stores the new category's videos
            // in the static categoryVideos. A centre press plays here and is consumed, so the
            // click that would follow on key up does not play it again.
            holder.outerShark.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            // Same wrap as the list listener: pos 0 on UP becomes the last index,
                            // and the last index on DOWN becomes 0.
                            if (ClassifyWindow.this.pos > 0) {
                                ClassifyWindow.this.pos--;
                                upOrDownAction = true;
                                classifyList.setAdapter(new CategoryListAdapter(context, categories.get(pos)));
                                CategoryListAdapter.this.category = categories.get(pos);
                                categoryVideos = categories.get(pos).getCategory_videos();
                                Uri titleUri = Uri.parse(categories.get(pos).getPicture().getUri());
                                classifyTitle.setImageURI(titleUri);
                                showTime = false;
                            } else if (ClassifyWindow.this.pos <= 0) {
                                upOrDownAction = true;
                                classifyList.setAdapter(new CategoryListAdapter(context, categories.get(categories.size() - 1)));
                                CategoryListAdapter.this.category = categories.get(categories.size() - 1);
                                categoryVideos = categories.get(categories.size() - 1).getCategory_videos();
                                Uri titleUri = Uri.parse(categories.get(categories.size() - 1).getPicture().getUri());
                                classifyTitle.setImageURI(titleUri);
                                pos = categories.size() - 1;
                                showTime = false;
                            }
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (pos < categories.size() - 1) {
                                pos++;
                                upOrDownAction = true;
                                classifyList.setAdapter(new CategoryListAdapter(context, categories.get(pos)));
                                CategoryListAdapter.this.category = categories.get(pos);
                                categoryVideos = categories.get(pos).getCategory_videos();
                                Uri titleUri = Uri.parse(categories.get(pos).getPicture().getUri());
                                classifyTitle.setImageURI(titleUri);
                                showTime = false;
                            } else if (pos >= categories.size() - 1) {
                                pos = 0;
                                upOrDownAction = true;
                                classifyList.setAdapter(new CategoryListAdapter(context, categories.get(0)));
                                CategoryListAdapter.this.category = categories.get(0);
                                categoryVideos = categories.get(0).getCategory_videos();
                                Uri titleUri = Uri.parse(categories.get(0).getPicture().getUri());
                                classifyTitle.setImageURI(titleUri);
                                showTime = false;
                            }
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                            // Sends this adapter's list and category with the card index to both
                            // callbacks. It also records clickPosition, so a later rebuild focuses
                            // this card again.
                            if (onItemPlayListener != null) {
                                onItemPlayListener.onItemPlay(position, categoryViedeoes);
                                onItemPlayListener.onItemPositionPlay(position, category);
                                clickPosition = position;
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Non-key clicks, such as touch, report the same two callbacks and record
            // clickPosition the same way.
            holder.outerShark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemPlayListener != null) {
                        onItemPlayListener.onItemPlay(position, categoryViedeoes);
                        onItemPlayListener.onItemPositionPlay(position, category);
                        clickPosition = position;
                    }
                }
            });

            // Focus the first item after a category switch or on first show, otherwise the last clicked one
            if (clickPosition != -1 && upOrDownAction && position == 0 || clickPosition == -1 && position == 0) {
                holder.outerShark.requestFocus();
            } else if (!upOrDownAction && clickPosition == position) {
                holder.outerShark.requestFocus();
            }
        }

        @Override
        public int getItemCount() {
            return categoryViedeoes.size();
        }

        public class ListHolder extends RecyclerView.ViewHolder {
            /**
             * The item layout's root must be a RelativeLayout, or the cast in the constructor
             * fails.
             */
            private final RelativeLayout itemView;
            private final SimpleDraweeView videoPg;
            private final FocusCardView outerShark;
            private final TextView videoName;

            public ListHolder(View itemView) {
                super(itemView);
                this.itemView = (RelativeLayout) itemView;
                this.videoPg = (SimpleDraweeView) itemView.findViewById(R.id.videoPg);
                this.outerShark = (FocusCardView) itemView.findViewById(R.id.outer_shark);
                this.videoName = (TextView) itemView.findViewById(R.id.videoName);
            }
        }
    }

    /**
     * On a play, onItemPlay is called first with the card index and its list, then
     * onItemPositionPlay with the same index and its category.
     */
    public interface OnItemPlayListener {
        void onItemPlay(int position, List<Category.CategoryVideo> categoryVideos);

        void onItemPositionPlay(int position, Category category);
    }

    /**
     * With no listener set, clicks do nothing, and the centre key is still consumed.
     */
    public void setOnItemPlayListener(OnItemPlayListener onItemPlayListener) {
        this.onItemPlayListener = onItemPlayListener;
    }
}

/*
 * Holds the views of a profile screen in private fields with one getter and one setter for each.
 * Each setter stores the given reference unchanged and each getter returns it, so reading a view
 * before its setter has run gives null. The class has no logic of its own and never looks up views
 * itself.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Класс-контейнер всех представлений профайла курьера
 *
 */

public class ProfileHolder {

    /**
     * The username is a TextView, while telephone, city and email are EditText fields, so those
     * three can be edited in place.
     */
    private TextView textView_username;
    private EditText editTex_tel;
    private EditText editTex_city;
    private EditText editTex_email;
    private Spinner spinner_category;
    private CircleImageView circleImageView;
    /**
     * Four buttons share one declaration but each has its own accessor pair; the save control is
     * an ImageButton and is declared separately.
     */
    private Button button_edit_name, button_tasks, button_bal, btnSocNet;
    private ImageButton button_save;
    private RatingBar ratingBar_rating;
    private ImageView imageView_courier_type;
    /**
     * imageView_email_ver and imageCityVer follow different naming styles, and their accessors
     * keep those names as they stand.
     */
    private ImageView imageView_email_ver;
    private ImageView imageCityVer;
    /**
     * helpButton is typed as ImageView, so its accessors take and return an ImageView rather than
     * a Button.
     */
    private ImageView helpButton;

    /**
     * The accessors do not follow the field order; the newest pairs sit at the top.
     */
    public Button getBtnSocNet() {
        return btnSocNet;
    }

    public void setBtnSocNet(Button btnSocNet) {
        this.btnSocNet = btnSocNet;
    }

    public ImageView getHelpButton() {
        return helpButton;
    }

    public void setHelpButton(ImageView helpButton) {
        this.helpButton = helpButton;
    }

    public ImageView getImageCityVer() {
        return imageCityVer;
    }

    public void setImageCityVer(ImageView imageCityVer) {
        this.imageCityVer = imageCityVer;
    }

    public ImageView getImageView_email_ver() {
        return imageView_email_ver;
    }

    public void setImageView_email_ver(ImageView imageView_email_ver) {
        this.imageView_email_ver = imageView_email_ver;
    }

    public EditText getEditTex_tel() {
        return editTex_tel;
    }

    public void setEditTex_tel(EditText editTex_tel) {
        this.editTex_tel = editTex_tel;
    }

    public EditText getEditTex_city() {
        return editTex_city;
    }

    public void setEditTex_city(EditText editTex_city) {
        this.editTex_city = editTex_city;
    }

    public EditText getEditTex_email() {
        return editTex_email;
    }

    public void setEditTex_email(EditText editTex_email) {
        this.editTex_email = editTex_email;
    }

    public TextView getTextView_username() {
        return textView_username;
    }

    public void setTextView_username(TextView textView_username) {
        this.textView_username = textView_username;
    }

    public Spinner getSpinner_category() {
        return spinner_category;
    }

    public void setSpinner_category(Spinner spinner_category) {
        this.spinner_category = spinner_category;
    }

    public Button getButton_edit_name() {
        return button_edit_name;
    }

    public void setButton_edit_name(Button button_edit_name) {
        this.button_edit_name = button_edit_name;
    }

    public Button getButton_tasks() {
        return button_tasks;
    }

    public void setButton_tasks(Button button_tasks) {
        this.button_tasks = button_tasks;
    }

    public Button getButton_bal() {
        return button_bal;
    }

    public void setButton_bal(Button button_bal) {
        this.button_bal = button_bal;
    }

    public ImageButton getButton_save() {
        return button_save;
    }

    public void setButton_save(ImageButton button_save) {
        this.button_save = button_save;
    }

    public RatingBar getRatingBar_rating() {
        return ratingBar_rating;
    }

    public void setRatingBar_rating(RatingBar ratingBar_rating) {
        this.ratingBar_rating = ratingBar_rating;
    }

    /**
     * The accessor pair for circleImageView keeps the field's generic name.
     */
    public CircleImageView getCircleImageView() {
        return circleImageView;
    }

    public void setCircleImageView(CircleImageView circleImageView) {
        this.circleImageView = circleImageView;
    }

    public ImageView getImageView_courier_type() {
        return imageView_courier_type;
    }

    public void setImageView_courier_type(ImageView imageView_courier_type) {
        this.imageView_courier_type = imageView_courier_type;
    }
}

/*
 * Holds public references to the views of a client profile screen so they are found once after
 * inflation and reused; it has no logic, and each field stays null until assigned.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ClientProfileHolder {

    public TextView textViewUsername, textViewTaskCount;
    public EditText editTextTel, editTextCity, editTextEmail;
    public Button buttoEditName, buttonTasks;
    public ImageButton buttonSave;
    public CircleImageView circleImageViewAvatar;
    public ImageView imageViewEmailVer, imageCityVer;
    public Button buttonGetCourier;

}

package com.ixnetro.lot.model;

import java.util.List;

/** A group of plays under one name (a tab of the bet screen). */
public class PlayWayTypeModel extends JsonParcelable {
    public static final Creator<PlayWayTypeModel> CREATOR = creator(PlayWayTypeModel.class);

    public String name;
    public List<PlayWayModel> playWays;
}

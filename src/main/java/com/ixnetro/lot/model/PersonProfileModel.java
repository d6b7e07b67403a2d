package com.ixnetro.lot.model;

import com.ixnetro.lot.entity.Role;

/** Whose profile a profile dialog shows. */
public class PersonProfileModel {
    public Role member;
}

package com.obmeren.lsdthunderclouds;

/**
 * How tracks are played.
 */
public enum PlayerType {
    STREAM
}

/*
 * An empty type with no fields or methods, so it carries no data.
 */
package com.mf.mpos.zfzf.entity;

public class InputInfoEntity {
}

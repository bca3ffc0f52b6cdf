package com.solmevik.eBrokerKey.common.api.vo;

import java.io.Serializable;

/**
 * Base type of a parsed answer; the listeners receive the raw text and parse it themselves.
 */
public class BaseVo implements Serializable {
}

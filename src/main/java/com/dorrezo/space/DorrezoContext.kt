/*
 * What a host app passes to Dorrezo.addJsMethod: a handler for one method that ad pages call
 * through sdk.executeM.
 */
package com.dorrezo.space

import com.dorrezo.space.web.JsMethodHandler

interface DorrezoContext : JsMethodHandler

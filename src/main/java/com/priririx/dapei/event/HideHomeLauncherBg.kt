/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.priririx.dapei.event

class HideHomeLauncherBg {
}

/*
 * Model for the invite screen; it has no members and only implements the contract's empty Model
 * interface.
 */
package com.priririx.dapei.activity.invite

class InviteModel : InviteContract.Model

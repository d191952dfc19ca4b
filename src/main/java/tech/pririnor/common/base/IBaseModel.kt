/*
 * Declares an empty marker interface for model types.
 */
package tech.pririnor.common.base

interface IBaseModel

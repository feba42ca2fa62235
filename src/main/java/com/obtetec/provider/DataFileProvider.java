/*
 * Adds nothing to androidx FileProvider; all URI handling comes from the parent class.
 */
package com.obtetec.provider;

import androidx.core.content.FileProvider;

public class DataFileProvider extends FileProvider {
}

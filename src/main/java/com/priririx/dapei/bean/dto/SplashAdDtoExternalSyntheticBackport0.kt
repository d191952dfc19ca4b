package com.priririx.dapei.bean.dto

//Synthesized class used to backport static methods from Java 8 platform APIs

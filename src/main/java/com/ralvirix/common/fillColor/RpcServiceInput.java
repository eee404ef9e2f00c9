/*
 * Carries a list of DeepLearningModel entries as the ServiceInput of a local RPC call, through a
 * plain getter and setter.
 */
package com.ralvirix.common.fillColor;

import edu.zenveza.LocalRpc.Api.ServiceInput;

import java.util.List;

public class RpcServiceInput implements ServiceInput {

    private List<DeepLearningModel> DeepLearningModels;

    public List<DeepLearningModel> getDeepLearningModels() {
        return DeepLearningModels;
    }

    public void setDeepLearningModels(List<DeepLearningModel> deepLearningModels) {
        DeepLearningModels = deepLearningModels;
    }
}

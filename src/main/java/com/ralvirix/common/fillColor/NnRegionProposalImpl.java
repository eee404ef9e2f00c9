/*
 * Asks a local region-proposal service for candidate regions in a Base64 image and returns its
 * reply as a JSONObject. propose wraps the image in a RegionContent and builds a request through
 * buildSingleDeepLearningModelServiceInput carrying one model entry named "001". It sends the
 * request through the API obtained from RpcFactory and parses the reply. Null is returned when no
 * API is available, when the reply is null or the text "null", or when the reply is not valid
 * JSON.
 */
package com.ralvirix.common.fillColor;

import android.util.Log;

import edu.zenveza.LocalRpc.Api.MathLocalRpcApi;
import edu.zenveza.LocalRpc.Api.MathRpcConfig;
import edu.zenveza.LocalRpc.Api.RpcFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NnRegionProposalImpl  {


    /**
     * 调用区域候选服务进行候选区域提取
     * @param srcImageBase64Data 指定图像
     * @return 候选区域
     */
    public JSONObject propose(String srcImageBase64Data){
    	// Start time for the end-to-end duration, which is logged only once a usable response
    	// arrives.
    	long l1 = System.currentTimeMillis();
        RegionContent regionContent = new RegionContent();
        String response = "";
        regionContent.setType("");
        regionContent.setImgData(srcImageBase64Data);

		RpcServiceInput rpcServiceInput = buildSingleDeepLearningModelServiceInput(regionContent, "001");
		MathLocalRpcApi mathLocalRpcApi = RpcFactory.getMathLocalRpcApi(MathRpcConfig.VisionService.REGION_PROPOSAL_SERVICE);
		// With no service available there is no proposal, and null is returned before any request
		// is sent.
		if(mathLocalRpcApi==null){
			return null;
		}
        JSONObject regionProposal;
        try {
			long l = System.currentTimeMillis();
			response = mathLocalRpcApi.callRpcService(rpcServiceInput);
			long l11 = System.currentTimeMillis();
			Log.e("propose", l11 - l + "");
			System.out.println("VISION INFO | Region propose result: " + response);
            // The service can signal no result either with a null reference or with the literal
            // string "null".
            if (response == null || response.equals("null")) {
                return null;
            }else{
				long l2 = System.currentTimeMillis();
				Log.e("propose:", (l2-l1)+"");
				regionProposal = new JSONObject(response);
			}
        }catch(JSONException jsonEx){
            System.out.println("VISION INFO | Json Decode Error {%s}" + response);
            return null;
        }


		return regionProposal;
    }



    public RpcServiceInput buildSingleDeepLearningModelServiceInput(RegionContent regionContent, String modelName) {
		long l1 = System.currentTimeMillis();
        RpcServiceInput rpcServiceInput = new RpcServiceInput();
        // The request always carries exactly one model entry, holding the given content.
        List<DeepLearningModel> deepLearningModels = new ArrayList<>();
        DeepLearningModel deepLearningModel = new DeepLearningModel();
        deepLearningModel.setModel(modelName);
        deepLearningModel.setContent(regionContent);
        deepLearningModels.add(deepLearningModel);
        rpcServiceInput.setDeepLearningModels(deepLearningModels);
		long l2 = System.currentTimeMillis();
		Log.e("buildSingleDeepLearningModelServiceInput: ",(l2-l1)+"");
        return rpcServiceInput;
    }
}

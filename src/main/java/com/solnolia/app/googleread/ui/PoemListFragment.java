/*
 * Shows a list of Chinese sentences and plays audio for them through a background worker. Android
 * creates the layout in onCreateView, and onActivityCreated then fills the list and adds a click
 * listener. Both the adapter and the listener get this fragment. handleInBackground takes message
 * code 100 with a URI string and passes it to the shared SoundPlayer along with the host activity.
 */
package com.solnolia.app.googleread.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.model.Sentence;
import com.rentatro.fragment.WorkerFragment;

public class PoemListFragment extends WorkerFragment {

    /**
     * Stays null until initListView runs from onActivityCreated, so code that runs earlier must
     * not use it.
     */
    ListView listView;

    @Override
    public Object handleInBackground(int what, Message arg) {
        switch (what) {
            // message 100 carries the text-to-speech URI to be played
            case 100:
                // The cast throws ClassCastException if a code-100 message carries anything other
                // than a String in obj.
                String uri = (String) arg.obj;
                SoundPlayer.getInstance().play(getActivity(),uri);
        }
        return null;
    }
    @Override
    public String getTaskTag() {
        return "AsyncTaskFragment";
    }

    /**
     * Left empty because handleInBackground never returns anything to pass on.
     */
    @Override
    public void onMessageResult(int what, Message message) {}

    /**
     * Passed to the adapter as is, so the list rows follow this array's order, and every entry is
     * tagged with the locale "zh_CN".
     */
    Sentence[]  poems = new Sentence[]{
            new Sentence("大甲薅，窝是古葛酿。","zh_CN"),
            new Sentence("鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅嗯，鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅嗯，鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅鹅嗯，法克，妈的烂机车发不动。","zh_CN"),
            new Sentence("窗前明月光，疑是地上霜，举头望明月，低头思故乡。","zh_CN"),
            new Sentence("垂死病中惊坐起，笑问客从何处来。","zh_CN"),
            new Sentence("你造吗，有兽，为直在想，神兽我会像间酱紫，古琼气对饮说，其实，为直都宣你！宣你恩久了，做我女票吧！","zh_CN"),
            new Sentence("赣麻,尿烦啊,尿讨厌,我不跟你玩了。","zh_CN"),
            new Sentence("我不在的日子里,你有没有感觉到急寞,有没有齐待我的纬笑和勇抱。","zh_CN"),
            new Sentence("绳命，是剁么的回晃；绳命，是入刺的井猜。壤窝们，巩痛嘱咐碰优。田下冯广宰饿妹，饿妹冯广宰呲处。壤窝们，嘱咐这缩优类缩优。开心的一小，火大的一小，壤绳命，梗楤容，壤绳命，梗秤巩，壤绳命，梗回晃。","zh_CN"),
            new Sentence("有很多歪果仁来到中国。","zh_CN"),
            new Sentence("你有本事抢男人，你有本事开门啊。别躲在里面不出声，我知道你在家。","zh_CN"),
            new Sentence("我家邻居有个老奶奶，养了条哈士奇，她以为是哈开头的，就叫“哈哈”吧。今天她狗走丢了，老奶奶特着急，在小区四处找，到处喊狗的名字，就“哈哈，哈哈，哈哈哈哈哈哈”。","zh_CN"),
            new Sentence("正宗好凉茶正宗好声音欢迎收看由凉茶领导品牌加多宝为您冠名的加多宝凉茶中国好声音喝启力添动力娃哈哈启力精神保健品为中国好声音加油。","zh_CN"),
            new Sentence("你是我的小呀小苹果，怎么爱你都不嫌多，红红的小脸儿温暖我的心窝，点亮我生命的火火火火火火。你是我的小呀小苹果，就像天边最美的云朵，春天又来到了花开满山坡，种下希望就会收获。","zh_CN"),
            new Sentence("男：你无情，你残酷，你无理取闹！女：那你就不无情、不残酷、不无理取闹？男：我哪里无情？哪里残酷？哪里无理取闹？女：你哪里不无情？哪里不残酷？哪里不无理取闹？","zh_CN"),
            new Sentence("挖掘机技术哪家强，山东济南找蓝翔。","zh_CN"),
            new Sentence("人生在世不开心，买买买买买买买。","zh_CN"),
            new Sentence("“你瞅啥！”“瞅你咋地？”“你再瞅一眼试试？”“我就瞅了咋地？”“我让你瞅我让你瞅！”","zh_CN"),
            new Sentence("他说的好有道理，我竟无言以对。","zh_CN"),
            new Sentence("我的生涯一片无悔，我想起那天夕阳下的奔跑，那是我逝去的青春。","zh_CN"),
            new Sentence("“你救了我，今晚我就要跟你洞房，我要我要，洞房洞房，我要我要，我要我要，洞房洞房，我要我要。”","zh_CN"),
            new Sentence("相信用不了多久我就会升职加薪当上总经理，出任CEO,迎娶白富美，走向人生巅峰。想想，还有点小激动呢。","zh_CN"),
            new Sentence("非洲农业不发达，必须要有金坷垃。","zh_CN"),
            new Sentence("费昼弄夜不法大，毕续要又金可辣。","zh_CN"),
            new Sentence("善恶终有报，天道好轮回。不信抬头看，苍天饶过谁。","zh_CN"),
            new Sentence("善恶肿优报，田道薅论会。不信太透看，苍田饶过睡。","zh_CN"),
            new Sentence("“刀，是什么样的刀？金丝大环刀！剑，是什么样的剑？闭月羞光剑！招，是什么样的招？天地阴阳招！人，是什么样的人？飞檐走壁的人！情，是什么样的情？美女爱英雄！唔哈哈哈哈哈哈哈哈哈哈”","zh_CN"),
            new Sentence("“是我说还是你说,你要想说上来说。”","zh_CN"),
            new Sentence("“这里讲完就下课。”","zh_CN"),
            new Sentence("“到了大学想怎么玩就怎么玩。”","zh_CN"),
            new Sentence("“你们是我带过最差的一届学生。”","zh_CN"),
            new Sentence("江南皮革厂倒闭了！王八蛋老板吃喝嫖赌欠下了几个亿，带着他的小姨子跑了。我们没有办法，拿着钱包抵工资。 原价都是三百多二百多一百多的钱包，通通二十块！老板王八蛋我们辛辛苦苦给你干了大半年，你环我血汗钱!","zh_CN"),
            new Sentence("“好消息，好消息，本店新进一批上等羊毛衫，价格实惠，买一送一，望新老顾客朋友抓紧时间，把握机会，速来选购。”","zh_CN"),
            new Sentence("“爱情来得快去得也快，只有猪肉卷是永恒的。”--加菲猫","zh_CN"),
            new Sentence("“这个世界上还有很多比钱更重要的东西，比如说意大利面。”--加菲猫","zh_CN"),
            new Sentence("“臣妾做不到啊！”","zh_CN"),
            new Sentence("“我听过无数的道理，却仍旧过不好这一生。”","zh_CN"),
            new Sentence("“我只想做一个安静的美男子。”","zh_CN"),
            new Sentence("“你很拽啊,信不信我砍死你啊?”","zh_CN"),
            new Sentence("“灰太狼！你不是说今天抓羊回来的吗？羊呢？”","zh_CN"),
            new Sentence("“你以为躲在这里就找不到你吗？没用的，你那样出色的男人无论在哪，都像黑夜里的萤火虫那样的鲜明、那样的出众，你那忧郁的眼神，稀嘘的胡渣子，神乎其技的刀法，还有那杯Drymartine，都深深的迷住了我”","zh_CN"),
            new Sentence("药药药，切克闹，大家跟我一起跳，万、吐、岁、佛，跟上音乐的节奏，卡忙北鼻黑喂狗！","zh_CN"),
            new Sentence("药，药！切克闹！煎饼果子来一套！一个鸡蛋一块钱！喜欢脆的多放面！辣椒腐乳小葱花！铁板铁铲小木刷！艾瑞巴蒂！黑喂够！跟我一起来一套！我说煎饼你说要！“煎饼”“要”“煎饼”“要”金黄喷香好味道！","zh_CN"),
            new Sentence("高端大气上档次，低调奢华有内涵。奔放洋气有深度，狂拽炫酷屌炸天。","zh_CN"),
            new Sentence("今天的新闻联播节目播送完了，感谢您的收看，再见。","zh_CN"),
    };
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The superclass setup runs before the list is filled, so the worker base class is ready
        // before any click can send it work.
        super.onActivityCreated(savedInstanceState);
        initListView();
    }


    private void initListView() {
        // getView returns the view inflated in onCreateView, which the fragment lifecycle calls
        // before onActivityCreated. The cast requires the layout's listview id to be a ListView.
        listView = (ListView)getView().findViewById(R.id.listview);
        listView.setAdapter(new SentenceAdapter(this,getActivity(),poems));
        listView.setOnItemClickListener(new SampleItemClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root returns the layout's own root view without attaching it,
        // which the fragment needs because the framework adds the view to its container. Layout
        // parameters meant for the container are not applied.
        return inflater.inflate(R.layout.fragment_samples, null);
    }
}
